/*
 * Buffers events in memory and sends them in batches of up to 20, from a 30-second loop launched
 * by start or from direct flush calls. A mutex runs one flush at a time, and sent events leave the
 * queue only after a successful send.
 */
package dev.briretra.core

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

object EventQueue {

    private val queue = mutableListOf<BriretraEvent>()
    private var started = false
    // Lets one flush at a time send and then drop the head of the queue.
    private val flushLock = Mutex()

    private const val BATCH_SIZE = 20
    private const val FLUSH_INTERVAL_MS = 30_000L

    fun start(scope: CoroutineScope, config: BriretraConfig) {
        if (started) return
        started = true
        scope.launch {
            flushLoop(config)
        }
    }

    fun enqueue(event: BriretraEvent) {
        synchronized(queue) { queue.add(event) }
    }

    fun contains(event: BriretraEvent): Boolean = synchronized(queue) { event in queue }

    suspend fun flush(config: BriretraConfig): Boolean = flushLock.withLock {
        // Copies up to 20 head events so enqueue is not blocked during the send.
        val batch = synchronized(queue) { queue.take(BATCH_SIZE) }
        if (batch.isEmpty()) {
            println("BriretraQueue: queue is empty, skipping flush")
            return true
        }
        println("BriretraQueue: flushing ${batch.size} events to ${config.baseUrl}")
        return try {
            BriretraHttpClient.sendEvents(batch, config)
            // Drop only the events that were part of the sent batch
            synchronized(queue) { repeat(minOf(batch.size, queue.size)) { queue.removeAt(0) } }
            println("BriretraQueue: flush successful")
            true
        } catch (e: Exception) {
            println("BriretraQueue: flush failed: ${e::class.simpleName}: ${e.message}")
            e.printStackTrace()
            false
        }
    }

    /**
     * Delays before each flush, so nothing sends until 30 seconds after start; failed batches
     * retry next round.
     */
    private tailrec suspend fun flushLoop(config: BriretraConfig) {
        delay(FLUSH_INTERVAL_MS)
        flush(config)
        flushLoop(config)
    }

}
