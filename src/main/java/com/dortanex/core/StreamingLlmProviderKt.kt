@file:JvmName("StreamingLlmProviderKt")

package com.dortanex.core

import io.ktor.client.HttpClient
import io.ktor.client.HttpClientConfig
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.serialization.kotlinx.json.json
import java.util.concurrent.CancellationException

/**
 * Builds a configured [HttpClient] for the LLM providers: JSON in/out plus the explicit
 * connect/request/socket timeouts the streaming calls need.
 */
fun createLlmHttpClient(
    requestTimeoutMs: Long = DEFAULT_REQUEST_TIMEOUT_MILLIS,
    socketTimeoutMs: Long = DEFAULT_SOCKET_TIMEOUT_MILLIS,
): HttpClient = HttpClient(OkHttp) {
    configureLlmClient(requestTimeoutMs, socketTimeoutMs)
}

/**
 * Common client configuration.  Non-2xx responses are returned (and read) rather than thrown,
 * so each adapter can decode the server's error payload into a readable `LlmException`.
 */
fun HttpClientConfig<*>.configureLlmClient(
    requestTimeoutMs: Long = DEFAULT_REQUEST_TIMEOUT_MILLIS,
    socketTimeoutMs: Long = DEFAULT_SOCKET_TIMEOUT_MILLIS,
) {
    expectSuccess = false
    install(ContentNegotiation) { json(LlmJson.instance) }
    install(HttpTimeout) {
        // Connect timeout is fixed at 10 seconds; only request and socket timeouts are
        // configurable.
        connectTimeoutMillis = 10_000
        requestTimeoutMillis = requestTimeoutMs
        // Limits the gap between reads, which matters while tokens trickle in slowly.
        socketTimeoutMillis = socketTimeoutMs
    }
}

/** Runs [block] best-effort, swallowing [Exception]s but rethrowing cancellation. */
fun <T> ignoringMalformedJson(block: () -> T): T? = try {
    block()
} catch (e: CancellationException) {
    throw e
} catch (_: Exception) {
    null
}

/**
 * 120 seconds for the whole request. The streamed chat replies lift it, so that the socket
 * timeout bounds them instead.
 */
const val DEFAULT_REQUEST_TIMEOUT_MILLIS = 120_000L
/**
 * 300 seconds of socket inactivity.
 */
const val DEFAULT_SOCKET_TIMEOUT_MILLIS = 300_000L
