package dev.briretra.core

/**
 * Where events go and the key they are sent with; made once by [Briretra.init].
 */
public data class BriretraConfig(
    val apiKey: String,
    val baseUrl: String
)
