package com.dortanex.core

import io.ktor.client.HttpClient
import io.ktor.client.HttpClientConfig
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.http.HttpStatusCode
import io.ktor.serialization.kotlinx.json.json
import io.ktor.utils.io.ByteReadChannel
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.job
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/** Common scaffolding for streaming LLM providers. */
abstract class StreamingLlmProvider(
    protected val config: LlmRuntimeConfig,
    protected val client: HttpClient,
) : LlmProvider {
    final override val type: LlmProviderType
        get() = config.type

    /**
     * Holds only the latest started stream; a new one overwrites it, so cancelResponse stops just
     * that one.
     */
    private val activeJob = AtomicReference<Job?>(null)

    override suspend fun streamResponse(request: LlmRequest): Flow<String> = flow {
        val currentJob = currentCoroutineContext().job
        // Cancelling the collector's job stops the whole collecting coroutine, not only this flow.
        activeJob.set(currentJob)
        try {
            val normalized = config.normalized()
            collectResponse(normalized, request).collect { emit(it) }
        } finally {
            // Compare-and-set keeps an older stream that finishes late from clearing a newer
            // stream's job.
            activeJob.compareAndSet(currentJob, null)
        }
    }

    override fun cancelResponse() {
        // getAndSet takes the job out, so repeated calls do nothing until another stream starts.
        activeJob.getAndSet(null)?.cancel()
    }

    /**
     * The round-trip + parsing for one request. Defaults to opening a single stream and
     * reading its tokens; subclasses may override it.
     */
    protected open suspend fun collectResponse(config: LlmRuntimeConfig, request: LlmRequest): Flow<String> = flow {
        openStream(config, request) { channel -> readTokens(config, channel).collect { emit(it) } }
    }

    /** Opens the raw response stream for [request] and hands it to [read] while the response is open. */
    protected abstract suspend fun openStream(
        config: LlmRuntimeConfig,
        request: LlmRequest,
        read: suspend (ByteReadChannel) -> Unit,
    )

    /** Extracts the content tokens from the stream. */
    protected abstract suspend fun readTokens(config: LlmRuntimeConfig, channel: ByteReadChannel): Flow<String>

    /**
     * Builds a readable ``LlmException`` from a failed response: prefer the structured
     * ``error.message``, fall back to the raw body (truncated).
     */
    protected fun decodeFailure(status: HttpStatusCode, body: String): LlmException {
        // Any parse failure, such as a non-JSON or non-object body, yields null and falls back to
        // the raw body.
        val message = runCatching {
            val root = LlmJson.instance.parseToJsonElement(body).jsonObject
            val error = root["error"]
            // Accepts {"error":{"message":…}}, {"error":"…"} or a top-level "message".
            when (error) {
                null -> root["message"]?.jsonPrimitive?.contentOrNull
                is JsonObject -> error["message"]?.jsonPrimitive?.contentOrNull
                else -> error.jsonPrimitive.contentOrNull
            }
        }.getOrNull()?.takeIf { it.isNotBlank() }
            ?: body.take(ERROR_BODY_LIMIT).ifBlank { status.description }
        // For example "400 Bad Request — quota exceeded".
        return LlmException("$status — $message")
    }

    private companion object {
        const val ERROR_BODY_LIMIT = 500
    }
}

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
