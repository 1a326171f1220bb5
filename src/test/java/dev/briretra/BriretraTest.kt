/*
 * Robolectric tests run the SDK against Backend, a local HTTP server that records every batch it
 * receives. Before each test, the SDK's static state is reset by reflection, so each test starts
 * like a fresh app launch. tearDown stops the server and restores the original uncaught-exception
 * handler. The tests cover one-time init, session and custom events, crash saving and resending,
 * batches of twenty, keeping events when a send fails, and concurrent flushes.
 */
package dev.briretra

import android.os.Build
import com.sun.net.httpserver.HttpServer
import dev.briretra.core.AndroidBriretra
import dev.briretra.core.AppVersion
import dev.briretra.core.Briretra
import dev.briretra.core.BriretraConfig
import dev.briretra.core.EventQueue
import java.io.File
import java.net.InetSocketAddress
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Plays the events backend: records each batch, refuses a blank key, else answers [status]
 * after [delayMs]. */
private class Backend(val status: Int = 202, val delayMs: Long = 0) {
    /**
     * One received request: the X-Api-Key header (null if absent) and the objects in its events
     * array.
     */
    class Batch(val apiKey: String?, val events: List<JsonObject>)

    /**
     * A blocking queue, because the server thread adds batches while the test thread waits in next
     * or drains them.
     */
    val batches = LinkedBlockingQueue<Batch>()
    /**
     * Port 0 lets the system pick a free port, and url reads it back after start.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/v1/events") { exchange ->
            val body = Json.parseToJsonElement(exchange.requestBody.readBytes().decodeToString())
            val apiKey = exchange.requestHeaders.getFirst("X-Api-Key")
            // The batch is recorded before the delay and the reply, so a refused request still
            // counts as received.
            batches += Batch(apiKey, body.jsonObject.getValue("events").jsonArray.map { it.jsonObject })
            Thread.sleep(delayMs)
            // A blank or missing key always gets 401, and -1 sends no response body.
            exchange.sendResponseHeaders(if (apiKey.isNullOrBlank()) 401 else status, -1)
            exchange.close()
        }
        start()
    }
    val url = "http://127.0.0.1:${server.address.port}"

    fun next(): Batch = batches.poll(10, TimeUnit.SECONDS) ?: throw AssertionError("no batch arrived")

    fun stop() = server.stop(0)
}

private fun JsonObject.text(key: String) = getValue(key).jsonPrimitive.content

/**
 * A crash record in the JSON form the SDK reads back from its crash directory; only the timestamp
 * varies, taken from the given number.
 */
private fun crashJson(timestamp: Int) = """{"timestamp":$timestamp,"sessionId":"s","appVersion":"1",""" +
    """"osVersion":"15","deviceModel":"m","exceptionType":"E","message":"m","stackTrace":"t","isFatal":true}"""

@RunWith(RobolectricTestRunner::class)
class BriretraTest {

    private val backend = Backend()
    /**
     * Captured before any test code runs, so tearDown can undo the handler that init installs.
     */
    private val originalHandler = Thread.getDefaultUncaughtExceptionHandler()
    private val app = RuntimeEnvironment.getApplication()
    private val crashDir get() = File(app.filesDir, "briretra_crashes")

    @Before
    fun setUp() {
        AndroidBriretra.appContext = app
        newProcess()
    }

    @After
    fun tearDown() {
        backend.stop()
        Thread.setDefaultUncaughtExceptionHandler(originalHandler)
    }

    /** The SDK keeps process state; this puts it back as a fresh app start finds it. */
    private fun newProcess() {
        // Reflection resets the private initialized flag and empties the queue list; renaming
        // either field makes every test fail here.
        Briretra::class.java.getDeclaredField("initialized").apply { isAccessible = true }.setBoolean(null, false)
        (EventQueue::class.java.getDeclaredField("queue").apply { isAccessible = true }.get(null) as MutableList<*>).clear()
    }

    private fun flush(config: BriretraConfig = BriretraConfig("key-1", backend.url)) =
        runBlocking { EventQueue.flush(config) }

    @Test
    fun initQueuesStartOnceAndInstallsCrashCapture() {
        Briretra.init("key-1", backend.url)
        val handler = Thread.getDefaultUncaughtExceptionHandler()
        assertNotSame(originalHandler, handler)

        // A second init with another key and a dead port must change nothing, which the unchanged
        // handler shows.
        Briretra.init("key-2", "http://127.0.0.1:9")
        assertSame(handler, Thread.getDefaultUncaughtExceptionHandler())

        assertTrue(flush())
        val start = backend.next().events.single()
        assertEquals("SessionEvent", start.text("eventType"))
        assertEquals("START", start.text("sessionType"))
        assertTrue(start.text("sessionId").matches(Regex("[0-9a-f]{32}")))
        assertEquals(AppVersion.current, start.text("appVersion"))
        assertEquals(Build.VERSION.RELEASE, start.text("osVersion"))
        assertEquals(Build.MODEL, start.text("deviceModel"))
    }

    @Test
    fun trackReachesBackendAsCustomEventWithApiKey() {
        Briretra.init("key-1", backend.url)
        Briretra.track("purchase", mapOf("sku" to "a1"))

        assertTrue(flush())
        val batch = backend.next()
        assertEquals("key-1", batch.apiKey)
        val event = batch.events.last()
        assertEquals("CustomEvent", event.text("eventType"))
        assertEquals("purchase", event.text("name"))
        assertEquals("a1", event.getValue("properties").jsonObject.text("sku"))
    }

    @Test
    fun sessionsQueueStartAndEndAndEndSendsAtOnce() {
        Briretra.init("key-1", backend.url)
        Briretra.startSession()
        @Suppress("DEPRECATION")
        Briretra.sessionEnd()

        // There is no flush call here, because sessionEnd sends at once, carrying the START from
        // init, the START from startSession, and the END.
        val types = backend.next().events.map { it.text("sessionType") }
        assertEquals(listOf("START", "START", "END"), types)
    }

    @Test
    fun crashIsSavedPassedOnAndResentOnNextStart() {
        var passedOn: Throwable? = null
        // A prior handler shows that the SDK's handler passes the crash on after saving it.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> passedOn = e }
        Briretra.init("key-1", backend.url)

        thread { throw IllegalStateException("boom") }.join()
        assertEquals("boom", passedOn?.message)
        val saved = crashDir.listFiles()!!.single()
        assertTrue(saved.readText().contains("\"exceptionType\":\"IllegalStateException\""))

        newProcess()
        Briretra.init("key-1", backend.url)
        val crash = backend.next().events.single { it.text("eventType") == "CrashEvent" }
        assertEquals("boom", crash.text("message"))
        assertTrue(crash.text("stackTrace").contains("IllegalStateException: boom"))
        // The file is deleted after the send completes, so this polls for up to five seconds.
        repeat(50) { if (saved.exists()) Thread.sleep(100) }
        assertFalse(saved.exists())
    }

    @Test
    fun crashFilesStayWhenResendFailsAndUndecodableOnesGo() {
        // Answers 500 to every request that has a key, so the resend fails.
        val refusing = Backend(500)
        crashDir.mkdirs()
        val garbage = File(crashDir, "crash_1.json").apply { writeText("not json") }
        val kept = File(crashDir, "crash_2.json").apply { writeText(crashJson(2)) }

        Briretra.init("key-1", refusing.url)
        // Only the decodable file is sent; the garbage one is dropped.
        assertEquals(1, refusing.next().events.count { it.text("eventType") == "CrashEvent" })
        Thread.sleep(300)
        refusing.stop()
        assertFalse(garbage.exists())
        assertTrue(kept.exists())
    }

    @Test
    fun moreSavedCrashesThanOneBatchAreAllSentBeforeTheirFilesGo() {
        crashDir.mkdirs()
        // Twenty-one files, one more than a batch of twenty, so at least two sends are needed.
        val files = (1..21).map { File(crashDir, "crash_$it.json").apply { writeText(crashJson(it)) } }

        Briretra.init("key-1", backend.url)
        // Waits up to five seconds for every file to go, then drains all batches that arrived.
        repeat(50) { if (files.any { it.exists() }) Thread.sleep(100) }
        val sent = generateSequence { backend.batches.poll() }.flatMap { it.events }
        assertEquals(21, sent.count { it.text("eventType") == "CrashEvent" })
    }

    @Test
    fun flushSendsTwentyOldestAndKeepsEventsOnFailure() {
        repeat(25) { Briretra.track("e$it") }

        // A blank key gets 401 from Backend, so flush returns false even though the batch reached
        // the server.
        assertFalse(flush(BriretraConfig("", backend.url)))
        assertEquals("", backend.next().apiKey)
        // No Backend listens on port 1, so this send fails too.
        assertFalse(flush(BriretraConfig("key-1", "http://127.0.0.1:1")))

        // Both failures left all 25 events queued, so the oldest twenty go first, then the
        // remaining five.
        assertTrue(flush())
        assertEquals((0 until 20).map { "e$it" }, backend.next().events.map { it.text("name") })
        assertTrue(flush())
        assertEquals((20 until 25).map { "e$it" }, backend.next().events.map { it.text("name") })
    }

    @Test
    fun concurrentFlushesSendEachEventOnce() {
        // The 300 ms delay keeps the first send open while the second flush starts, so the two
        // overlap.
        val slow = Backend(delayMs = 300)
        repeat(25) { Briretra.track("e$it") }

        val config = BriretraConfig("key-1", slow.url)
        runBlocking(Dispatchers.Default) { List(2) { async { EventQueue.flush(config) } }.awaitAll() }
        slow.stop()
        val names = generateSequence { slow.batches.poll() }.flatMap { it.events }.map { it.text("name") }
        // Each event arrives exactly once and in queue order across both flushes.
        assertEquals((0 until 25).map { "e$it" }, names.toList())
    }

    @Test
    fun appVersionIsHostVersionNameOrUnknown() {
        // Robolectric's package info for the host app; the test expects AppVersion.current to
        // reflect each change made here.
        val info = shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName)
        info.versionName = "2.3.4"
        assertEquals("2.3.4", AppVersion.current)
        info.versionName = null
        assertEquals("unknown", AppVersion.current)
    }
}
