/*
 * Installs a process-wide uncaught-exception handler that builds a CrashEvent from the throwable
 * and the current session, app version and device fields, saves it, and then passes the crash on
 * to whatever handler was set before. Call init early, before any crash.
 */
package dev.briretra.crash

import dev.briretra.core.AppVersion
import dev.briretra.core.CrashEvent
import dev.briretra.core.DeviceInfo
import dev.briretra.core.SessionId
import kotlinx.datetime.Clock

/**
 * Captures uncaught JVM crashes and persists them locally via [CrashStorage].
 */
object CrashReporter {

    fun init() {
        // Captured before replacing it so the earlier handler, which may be null, still runs after
        // each crash is saved.
        val previousHandler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            val crash = CrashEvent(
                timestamp = Clock.System.now().toEpochMilliseconds(),
                sessionId = SessionId.current,
                appVersion = AppVersion.current,
                osVersion = DeviceInfo.osVersion,
                deviceModel = DeviceInfo.deviceModel,
                exceptionType = throwable::class.simpleName ?: "Unknown",
                message = throwable.message ?: "",
                stackTrace = throwable.stackTraceToString(),
                isFatal = true
            )

            // Persist synchronously before handing off to the previous handler
            CrashStorage.saveCrash(crash)

            // When no earlier handler existed, nothing else runs for the crash after it is saved.
            previousHandler?.uncaughtException(thread, throwable)
        }
    }
}
