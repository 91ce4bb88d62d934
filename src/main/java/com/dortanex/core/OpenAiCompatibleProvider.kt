/*
 * Streams chat completions as server-sent events and, when tools are configured, posts the
 * conversation again after running each requested tool. openStream and collectResponse both go
 * through postChat. postChat checks for a key, sends the JSON payload with auth headers and hands
 * the open response body to a callback. readEvents turns that body into content items and
 * tool-call-delta items. readTokens keeps only the text, while collectResponse also merges deltas
 * into calls, runs them with executeTool and appends assistant and tool messages to the list it
 * carries between rounds.
 */
package com.dortanex.core

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.HttpTimeoutConfig
import io.ktor.client.plugins.timeout
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.header
import io.ktor.client.request.preparePost
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import io.ktor.utils.io.ByteReadChannel
import io.ktor.utils.io.readUTF8Line

import java.util.concurrent.CancellationException

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map

/**
 * Generic provider for every backend speaking the OpenAI chat-completions protocol.
 *
 * Beyond plain streaming, this provider runs a tool-call loop: when the model asks for a tool, we
 * execute the tool, append a `tool` message, and post again until the model asks for no more tools
 * or [MAX_TOOL_ROUNDS] rounds have been run.
 */
public class OpenAiCompatibleProvider(
    config: LlmRuntimeConfig,
    client: HttpClient,
    private val tools: List<LlmTool> = emptyList(),
) : StreamingLlmProvider(config, client) {

    /** Opens a plain chat stream, without tools. */
    override suspend fun openStream(config: LlmRuntimeConfig, request: LlmRequest, read: suspend (ByteReadChannel) -> Unit) =
        postChat(config, request.model.ifBlank { config.model }, request.messages.toWireMessages(), request.temperature, tools = null, read)

    /**
     * Tool-call deltas are discarded here; openStream sends no tools, so only content items are
     * expected.
     */
    override suspend fun readTokens(config: LlmRuntimeConfig, channel: ByteReadChannel): Flow<String> =
        readEvents(config, channel).filterIsInstance<OpenAiStreamItem.Content>().map { it.text }

    /**
     * Text is emitted as it arrives in every round, so the collector sees the replies of
     * successive rounds joined in one flow.
     */
    override suspend fun collectResponse(config: LlmRuntimeConfig, request: LlmRequest): Flow<String> = flow {
        val messages = request.messages.toWireMessages().toMutableList()
        // An empty tool list becomes null, the same value openStream passes when it sends no
        // tools.
        val wireTools = tools.map { it.toWire() }.ifEmpty { null }
        val model = request.model.ifBlank { config.model }

        var rounds = 0
        while (true) {
            // A fresh accumulator each round keeps the deltas of one response from merging into
            // the next.
            val accumulator = ToolCallAccumulator()
            postChat(config, model, messages, request.temperature, wireTools) { channel ->
                readEvents(config, channel).collect { item ->
                    when (item) {
                        is OpenAiStreamItem.Content -> emit(item.text)
                        is OpenAiStreamItem.ToolCallDelta -> accumulator.merge(item)
                    }
                }
            }

            val calls = accumulator.build()
            // With MAX_TOOL_ROUNDS = 4, tools run in at most four rounds: after the fourth, rounds
            // is 4, so a fifth response that still asks for tools ends the flow without running
            // them.
            if (calls.isEmpty() || rounds >= MAX_TOOL_ROUNDS) return@flow

            rounds += 1
            // The assistant message carrying the calls must come before their results, each of
            // which points back to its call through toolCallId.
            messages.add(WireMessage(role = "assistant", toolCalls = calls))
            for (call in calls) {
                val output = executeTool(call)
                messages.add(WireMessage(role = "tool", content = output, toolCallId = call.id))
            }
        }
    }

    /** Issues a single chat-completions request, guarding the key, and hands the streaming body to [read]. */
    private suspend fun postChat(
        config: LlmRuntimeConfig,
        model: String,
        messages: List<WireMessage>,
        temperature: Double,
        tools: List<WireTool>?,
        read: suspend (ByteReadChannel) -> Unit,
    ) {
        val normalized = config.normalized()
        // Fails before any network call when the provider type needs a key and none is stored.
        if (normalized.requiresApiKey && normalized.apiKey.isNullOrEmpty()) {
            throw LlmException(
                "Aucune clé API ${normalized.type.label} n'est enregistrée. " +
                    "Ouvre Réglages et saisis ta clé (elle n'est pas conservée après une réinstallation).",
            )
        }

        val payload = OpenAiChatRequest(
            model = model, messages = messages, temperature = temperature, tools = tools,
        )
        // execute with a block streams the body instead of reading it whole first; the stream is
        // bounded by the socket timeout, not by the whole-request one.
        client.preparePost("${config.baseUrl}/chat/completions") {
            applyAuth(config)
            header(HttpHeaders.Accept, "text/event-stream")
            contentType(ContentType.Application.Json)
            setBody(payload)
            // Overrides only the whole-request limit for this call.
            timeout { requestTimeoutMillis = HttpTimeoutConfig.INFINITE_TIMEOUT_MS }
        }.execute { response ->
            if (!response.status.isSuccess()) {
                // On an error status the body is read as text and turned into the thrown
                // exception, so read is never called.
                throw decodeFailure(response.status, response.bodyAsText())
            }
            // The body is only usable inside the execute block, so read must consume it fully
            // before returning.
            read(response.body())
        }
    }

    /** Runs one tool call and returns its text result, surfacing failures back to the model. */
    private suspend fun executeTool(call: WireToolCall): String {
        val name = call.function?.name.orEmpty()
        val tool = tools.firstOrNull { it.spec.name == name }
            ?: return "Outil inconnu : $name"
        return try {
            // Missing or blank arguments are passed as an empty JSON object.
            tool.execute(call.function?.arguments.orEmpty().ifBlank { "{}" })
        } catch (cancellation: CancellationException) {
            // Rethrown so that coroutine cancellation is not turned into a tool error message.
            throw cancellation
        } catch (failure: Exception) {
            "L'outil $name a échoué : ${failure.message ?: "erreur inconnue"}"
        }
    }

    /** Reads SSE frames and yields content and tool-call-delta items. */
    private suspend fun readEvents(config: LlmRuntimeConfig, channel: ByteReadChannel): Flow<OpenAiStreamItem> = flow {
        while (true) {
            // A null line means the stream ended, which stops reading even without a done marker.
            val line = channel.readUTF8Line() ?: break
            // Lines that are not data fields, such as keep-alive comments or event names, are
            // ignored.
            if (!line.startsWith(SSE_DATA_PREFIX)) continue
            val data = line.removePrefix(SSE_DATA_PREFIX).trim()
            if (data.isEmpty()) continue
            // For example, "data: [DONE]" trims to "[DONE]" and ends reading.
            if (data == SSE_DONE_MARKER) break

            // Frames that fail to decode are skipped.
            val chunk = try {
                LlmJson.instance.decodeFromString<OpenAiChunk>(data)
            } catch (cancellation: CancellationException) {
                throw cancellation
            } catch (_: Exception) {
                continue
            }
            // An error object inside a frame aborts the whole stream with its message.
            chunk.error?.let { throw LlmException(it.message ?: "Erreur renvoyée par le fournisseur") }

            // Only the first choice is read; frames without a delta are skipped.
            val delta = chunk.choices?.firstOrNull()?.delta ?: continue
            delta.content?.takeIf { it.isNotEmpty() }?.let { emit(OpenAiStreamItem.Content(it)) }
            // A missing index defaults to 0, so unindexed deltas merge into the first call.
            delta.toolCalls?.forEach { call ->
                emit(
                    OpenAiStreamItem.ToolCallDelta(
                        call.index ?: 0,
                        call.id,
                        call.function?.name,
                        call.function?.arguments,
                    ),
                )
            }
        }
    }

    private fun HttpRequestBuilder.applyAuth(config: LlmRuntimeConfig) {
        config.apiKey?.let { bearerAuth(it) }
        // The two extra headers are sent only for this provider type.
        if (config.type == LlmProviderType.OPENROUTER) {
            header("HTTP-Referer", OPENROUTER_REFERER)
            header("X-Title", OPENROUTER_TITLE)
        }
    }

    private companion object {
        const val SSE_DATA_PREFIX = "data:"
        const val SSE_DONE_MARKER = "[DONE]"
        const val MAX_TOOL_ROUNDS = 4
        const val OPENROUTER_REFERER = "https://chat-client.example"
        const val OPENROUTER_TITLE = "Demo Chat"
    }
}
