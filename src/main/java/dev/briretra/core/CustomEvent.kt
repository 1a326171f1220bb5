/*
 * Describes a named event with session and device details plus free-form string properties,
 * serializable as a BriretraEvent subtype.
 */
package dev.briretra.core

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Encoded under the name CustomEvent; properties may be absent from input and then defaults to an
 * empty map.
 */
@Serializable
@SerialName("CustomEvent")
data class CustomEvent(
    override val timestamp: Long,
    override val sessionId: String,
    override val appVersion: String,
    override val osVersion: String,
    override val deviceModel: String,
    val name: String,
    val properties: Map<String, String> = emptyMap()
) : BriretraEvent()
