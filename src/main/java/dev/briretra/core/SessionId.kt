/*
 * Holds one random 32-character hex ID, fixed when the object first loads.
 */
package dev.briretra.core

import kotlin.random.Random

object SessionId {
    val current: String = Random.nextBytes(16).joinToString("") {
        val hex = (it.toInt() and 0xFF).toString(16)
        if (hex.length == 1) "0$hex" else hex
    }
}
