/*
 * Groups a list of events into one serializable object.
 */
package dev.briretra.core

import kotlinx.serialization.Serializable

@Serializable
data class EventBatch(
    val events: List<BriretraEvent>
)
