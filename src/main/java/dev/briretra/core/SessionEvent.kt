/*
 * Session event serialized under the type name "SessionEvent", carrying the shared device and app
 * fields plus a session type.
 */
package dev.briretra.core

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("SessionEvent")
data class SessionEvent(
    override val timestamp: Long,
    override val sessionId: String,
    override val appVersion: String,
    override val osVersion: String,
    override val deviceModel: String,
    val sessionType: SessionType
) : BriretraEvent()
