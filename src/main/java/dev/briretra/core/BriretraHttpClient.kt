/*
 * Sends batches of analytics events to the backend as JSON, using one Ktor client that is built
 * once when the object is first used. sendEvents wraps the list in an EventBatch, posts it with
 * the API key header, and throws IllegalStateException on any non-2xx status, so the caller
 * decides what happens after a failure.
 */
package dev.briretra.core

import io.ktor.client.HttpClient
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.json.Json

object BriretraHttpClient {

    private val client: HttpClient = HttpClient {
        install(ContentNegotiation) {
            json(
                Json {
                    // Response fields the model lacks are skipped instead of failing decoding.
                    ignoreUnknownKeys = true
                    // Properties still at their default values are written into the request body.
                    encodeDefaults = true
                }
            )
        }

        install(HttpTimeout) {
            requestTimeoutMillis = 30_000
            connectTimeoutMillis = 15_000
        }
    }

    /**
     * Sends a batch of events to the backend.
     */
    suspend fun sendEvents(events: List<BriretraEvent>, config: BriretraConfig) {
        println("BriretraHttp: sending ${events.size} events...")

        val response: HttpResponse = client.post("${config.baseUrl}/v1/events") {
            contentType(ContentType.Application.Json)
            header("X-Api-Key", config.apiKey)
            setBody(
                EventBatch(events = events)
            )
        }

        // isSuccess accepts only status codes 200 through 299.
        if (!response.status.isSuccess()) {
            throw IllegalStateException(
                "Briretra backend responded with ${response.status}"
            )
        }

        println("BriretraHttp: response status = ${response.status}")
    }
}
