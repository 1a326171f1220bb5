package dev.briretra.core

import dev.briretra.analytics.EventTracker
import dev.briretra.analytics.SessionTracker
import dev.briretra.crash.CrashReporter
import dev.briretra.crash.CrashStorage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

object Briretra {

    internal lateinit var config: BriretraConfig

    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private var initialized = false

    /**
     * Only the first call takes effect; later apiKey and baseUrl values are ignored.
     */
    fun init(apiKey: String, baseUrl: String = "https://backend.example") {
        if (initialized) return
        initialized = true

        // Set before any component below can read the lateinit property.
        config = BriretraConfig(apiKey = apiKey, baseUrl = baseUrl)

        EventQueue.start(scope, config)

        // Resend crashes stored by earlier runs and delete them once delivered
        scope.launch {
            val saved = CrashStorage.loadAll()
            saved.forEach { (_, event) -> EventQueue.enqueue(event) }
            // Sent now instead of waiting for the timed loop, one batch after another until a send
            // fails; a file is kept until its crash has been sent.
            if (saved.isNotEmpty()) {
                var success = true
                while (success && saved.any { (_, event) -> EventQueue.contains(event) }) {
                    success = EventQueue.flush(config)
                }
                saved.forEach { (path, event) -> if (!EventQueue.contains(event)) CrashStorage.delete(path) }
            }
        }

        CrashReporter.init()

        SessionTracker.start()
    }

    fun track(name: String, properties: Map<String, String> = emptyMap()) {
        EventTracker.track(name, properties)
    }

    fun startSession() {
        SessionTracker.start()
    }

    fun endSession() {
        SessionTracker.end()
    }

    @Deprecated("Use endSession()", ReplaceWith("endSession()"))
    fun sessionEnd() {
        endSession()
    }
}
