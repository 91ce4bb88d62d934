package com.dortanex.core

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.HttpTimeoutConfig
import io.ktor.client.plugins.timeout
import io.ktor.client.request.preparePost
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import io.ktor.utils.io.ByteReadChannel
import io.ktor.utils.io.readUTF8Line
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.serialization.decodeFromString

/**
 * Ollama provider for `/api/chat`; the response is streamed as newline-delimited JSON.
 */
internal class OllamaProvider(
    config: LlmRuntimeConfig,
    client: HttpClient,
) : StreamingLlmProvider(config, client) {

    override suspend fun openStream(config: LlmRuntimeConfig, request: LlmRequest, read: suspend (ByteReadChannel) -> Unit) {
        // A blank request model falls back to the configured model.
        val model = request.model.ifBlank { config.model }
        val body = OllamaChatRequest(
            model = model,
            messages = request.messages.toWireMessages(),
            options = OllamaOptions(temperature = request.temperature),
        )
        // execute with a block streams the body instead of reading it whole first; the stream is
        // bounded by the socket timeout, not by the whole-request one.
        client.preparePost("${config.baseUrl}/api/chat") {
            contentType(ContentType.Application.Json)
            setBody(body)
            timeout { requestTimeoutMillis = HttpTimeoutConfig.INFINITE_TIMEOUT_MS }
        }.execute { response ->
            // Failure status is raised before any streaming begins.
            if (!response.status.isSuccess()) {
                throw decodeFailure(response.status, response.bodyAsText())
            }
            read(response.body())
        }
    }

    // The Ollama stream is newline-delimited JSON.
    override suspend fun readTokens(config: LlmRuntimeConfig, channel: ByteReadChannel): Flow<String> = flow {
        while (true) {
            // Null means the channel closed; the flow then completes normally.
            val line = channel.readUTF8Line() ?: break
            if (line.isBlank()) continue

            val chunk = try {
                LlmJson.instance.decodeFromString<OllamaChatResponse>(line)
            } catch (ce: CancellationException) {
                // Rethrow so coroutine cancellation works as expected.
                throw ce
            } catch (_: Exception) {
                // A line that fails to decode is skipped, so one malformed line does not end the
                // stream.
                null
            } ?: continue

            // An error field in any chunk ends the flow with LlmException, even before done is
            // seen.
            chunk.error?.let { throw LlmException(it) }

            // The done chunk ends reading; any content it carries is not emitted.
            if (chunk.done) break

            chunk.message?.content
                ?.takeIf { it.isNotEmpty() }
                ?.let { emit(it) }
        }
    }
}
