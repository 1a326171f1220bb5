/*
 * Serializable crash record under the name "CrashEvent", carrying the shared BriretraEvent fields
 * plus exception type, message, stack trace and whether the crash was fatal.
 */
package dev.briretra.core

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("CrashEvent")
public data class CrashEvent(
    override val timestamp: Long,
    override val sessionId: String,
    override val appVersion: String,
    override val osVersion: String,
    override val deviceModel: String,
    val exceptionType: String,
    val message: String,
    val stackTrace: String,
    val isFatal: Boolean
) : BriretraEvent()
