/*
 * Serializable two-value enum distinguishing a session's start from its end.
 */
package dev.briretra.core

import kotlinx.serialization.Serializable

@Serializable
enum class SessionType { START, END }
