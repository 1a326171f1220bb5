/*
 * Declares fields shared by all events; kotlinx.serialization records each concrete subtype under
 * the "eventType" JSON key.
 */
package dev.briretra.core

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonClassDiscriminator

@Serializable
@JsonClassDiscriminator("eventType")
sealed class BriretraEvent {
    abstract val timestamp: Long
    abstract val sessionId: String
    abstract val appVersion: String
    abstract val osVersion: String
    abstract val deviceModel: String
}
