/*
 * Builds a CustomEvent from a name and string properties, fills in the current time, session, app
 * version and device fields, and queues it in EventQueue.
 */
package dev.briretra.analytics

import dev.briretra.core.AppVersion
import dev.briretra.core.CustomEvent
import dev.briretra.core.DeviceInfo
import dev.briretra.core.EventQueue
import dev.briretra.core.SessionId
import kotlinx.datetime.Clock

public object EventTracker {

    /**
     * This only queues the event; it is sent by a later flush.
     */
    public fun track(name: String, properties: Map<String, String>) {
        // The timestamp and session are read at the moment of the call, not at flush.
        EventQueue.enqueue(
            CustomEvent(
                timestamp = Clock.System.now().toEpochMilliseconds(),
                sessionId = SessionId.current,
                appVersion = AppVersion.current,
                osVersion = DeviceInfo.osVersion,
                deviceModel = DeviceInfo.deviceModel,
                name = name,
                properties = properties
            )
        )
    }
}
