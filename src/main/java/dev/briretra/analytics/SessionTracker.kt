/*
 * Records session boundaries as SessionEvent entries on the shared EventQueue, each stamped with
 * the current epoch milliseconds, session id, app version and device details. Only end() follows
 * its enqueue with a flush, launched on Briretra.scope with Briretra.config, and enqueue is called
 * before that flush is launched.
 */
package dev.briretra.analytics

import dev.briretra.core.AppVersion
import dev.briretra.core.DeviceInfo
import dev.briretra.core.EventQueue
import dev.briretra.core.Briretra
import dev.briretra.core.SessionEvent
import dev.briretra.core.SessionId
import dev.briretra.core.SessionType

import kotlinx.coroutines.launch
import kotlinx.datetime.Clock

public object SessionTracker {

    public fun start() {
        EventQueue.enqueue(
            SessionEvent(
                timestamp = Clock.System.now().toEpochMilliseconds(),
                sessionId = SessionId.current,
                appVersion = AppVersion.current,
                osVersion = DeviceInfo.osVersion,
                deviceModel = DeviceInfo.deviceModel,
                sessionType = SessionType.START
            )
        )
    }

    public fun end() {
        EventQueue.enqueue(
            SessionEvent(
                timestamp = Clock.System.now().toEpochMilliseconds(),
                sessionId = SessionId.current,
                appVersion = AppVersion.current,
                osVersion = DeviceInfo.osVersion,
                deviceModel = DeviceInfo.deviceModel,
                sessionType = SessionType.END
            )
        )
        // Push the queued events out as the session closes
        Briretra.scope.launch {
            // The flush runs in a coroutine, so end() can return before it finishes.
            EventQueue.flush(Briretra.config)
        }
    }
}
