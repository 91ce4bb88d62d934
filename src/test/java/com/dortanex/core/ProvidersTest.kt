/*
 * Exercises the LLM providers against scripted HTTP replies and a scripted on-device engine. It
 * covers Ollama's NDJSON stream, the OpenAI-compatible SSE stream with tool calls, error mapping
 * to LlmException, streaming past the request timeout, and the local provider's tool rounds, stats
 * and context overflow. Providers are built by LlmProviderFactory or their constructors, from a
 * config, a client from mockClient and optional tools. text collects the whole token stream, and
 * expectLlmException returns the message of the expected failure. EchoTool and ScriptedEngine
 * record what the provider sent, so tests can check tool arguments and follow-up messages.
 */
package com.dortanex.core

import io.ktor.client.HttpClient
import io.ktor.client.engine.mock.MockEngine
import io.ktor.client.engine.mock.respond
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.utils.io.ByteChannel
import io.ktor.utils.io.ByteReadChannel
import io.ktor.utils.io.writeStringUtf8
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test

class ProvidersTest {
    /**
     * One user question reused by most tests. The first argument is left empty.
     */
    private val request = LlmRequest("", listOf(ConversationMessage(MessageRole.USER, "Quel temps ?")))

    /**
     * Test tool that records each raw arguments JSON string and always answers with the same
     * weather text.
     */
    private class EchoTool(private val name: String = "meteo") : LlmTool {
        val calls = mutableListOf<String>()
        override val spec = LlmToolSpec(name, "test", JsonObject(emptyMap()))
        override suspend fun execute(argumentsJson: String): String {
            calls += argumentsJson
            return "Soleil, 21°C"
        }
    }

    /**
     * Collects the whole stream and joins the tokens, so a test sees the full reply as one string.
     */
    private suspend fun LlmProvider.text(req: LlmRequest = request) = streamResponse(req).toList().joinToString("")

    /**
     * Only LlmException is caught; any other exception propagates and fails the test. fail throws,
     * so the final return exists only to satisfy the compiler.
     */
    private fun expectLlmException(block: suspend () -> Unit): String {
        try {
            runBlocking { block() }
        } catch (e: LlmException) {
            return e.message.orEmpty()
        }
        fail("LlmException attendue")
        return ""
    }

    @Test
    fun ollamaStreamsNdjsonUntilDoneSkippingBadLines() = runBlocking {
        var url = ""
        var body = ""
        val client = mockClient(llm = true) { req ->
            url = req.url.toString()
            body = req.bodyText()
            respond(
                ByteReadChannel(
                    """{"message":{"role":"assistant","content":"Bon"},"done":false}
                    |pas du json
                    |{"message":{"role":"assistant","content":"jour"},"done":false}
                    |{"message":{"role":"assistant","content":"ignoré"},"done":true}
                    |""".trimMargin(),
                ),
            )
        }
        val provider = LlmProviderFactory.create(
            LlmRuntimeConfig(LlmProviderType.OLLAMA, " http://ollama.test/ ", " qwen "), client,
        )
        assertEquals("Bonjour", provider.text())
        assertEquals("http://ollama.test/api/chat", url)
        assertTrue(body, body.contains("\"model\":\"qwen\"") && body.contains("\"content\":\"Quel temps ?\""))
    }

    @Test
    fun ollamaErrorChunkEndsStreamWithLlmException() {
        // A chunk with an error field ends the stream, and its text becomes the exception message.
        val client = mockClient(llm = true) { respond(ByteReadChannel("{\"error\":\"model 'x' not found\"}\n")) }
        val provider = LlmProviderFactory.create(LlmRuntimeConfig(LlmProviderType.OLLAMA, "http://ollama.test", "x"), client)
        assertEquals("model 'x' not found", expectLlmException { provider.text() })
    }

    @Test
    fun openAiRunsToolCallAndSendsResultBack() = runBlocking {
        val bodies = mutableListOf<String>()
        var auth: String? = null
        val client = mockClient(llm = true) { req ->
            bodies += req.bodyText()
            auth = req.headers[HttpHeaders.Authorization]
            // The first POST answers with one tool call split over two chunks with index 0; the
            // argument fragments join into {"ville":"Lyon"}, and the keep-alive comment line is
            // skipped. Later POSTs answer with plain text in two chunks, with a blank line between
            // them.
            val sse = if (bodies.size == 1) {
                """: keep-alive
                |data: {"choices":[{"delta":{"tool_calls":[{"index":0,"id":"c1","function":{"name":"meteo","arguments":"{\"ville\":"}}]}}]}
                |data: {"choices":[{"delta":{"tool_calls":[{"index":0,"function":{"arguments":"\"Lyon\"}"}}]}}]}
                |data: [DONE]
                |""".trimMargin()
            } else {
                "data: {\"choices\":[{\"delta\":{\"content\":\"Il fait \"}}]}\n\ndata: {\"choices\":[{\"delta\":{\"content\":\"beau.\"}}]}\ndata: [DONE]\n"
            }
            respond(ByteReadChannel(sse))
        }
        val tool = EchoTool()
        // The key is trimmed and sent as a Bearer token.
        val provider = LlmProviderFactory.create(
            LlmRuntimeConfig(LlmProviderType.OPENROUTER, "https://router.test/v1", "m", apiKey = " k1 "), client, listOf(tool),
        )
        assertEquals("Il fait beau.", provider.text())
        // The tool runs once with the joined arguments. The second POST carries its result as a
        // tool message tied to call id c1.
        assertEquals(listOf("{\"ville\":\"Lyon\"}"), tool.calls)
        assertEquals("Bearer k1", auth)
        assertEquals(2, bodies.size)
        assertTrue(bodies[0], bodies[0].contains("\"tools\":[{\"type\":\"function\""))
        assertTrue(bodies[1], bodies[1].contains("\"role\":\"tool\",\"content\":\"Soleil, 21°C\",\"tool_call_id\":\"c1\""))
    }

    @Test
    fun repliesStreamPastTheRequestTimeout() = runBlocking {
        // Each reply's rest waits until its first token has reached the caller, and comes after the
        // request timeout: only a streamed body, bounded by the socket timeout, is read whole.
        suspend fun streamed(type: LlmProviderType, first: String, rest: String): List<String> {
            val firstSeen = CompletableDeferred<Unit>()
            val client = HttpClient(MockEngine {
                val body = ByteChannel(autoFlush = true)
                // The writer sends the first chunk, waits until the collector has seen a token,
                // then waits 400 ms (twice the 200 ms request timeout) before sending the rest and
                // closing the channel.
                launch { body.writeStringUtf8(first); firstSeen.await(); delay(400); body.writeStringUtf8(rest); body.flushAndClose() }
                respond(body)
            }) { configureLlmClient(requestTimeoutMs = 200) }
            val provider = LlmProviderFactory.create(LlmRuntimeConfig(type, "https://llm.test", "m", apiKey = "k"), client)
            val tokens = mutableListOf<String>()
            // complete is called on every token, but only the first call has effect. The 5 s bound
            // keeps a stuck stream from hanging the test.
            withTimeout(5_000) { provider.streamResponse(request).collect { tokens += it; firstSeen.complete(Unit) } }
            return tokens
        }
        // The same check runs on the Ollama path and on the OpenAI-compatible path used for
        // NVIDIA.
        assertEquals(
            listOf("Bon", "jour"),
            streamed(
                LlmProviderType.OLLAMA,
                "{\"message\":{\"role\":\"assistant\",\"content\":\"Bon\"},\"done\":false}\n",
                "{\"message\":{\"role\":\"assistant\",\"content\":\"jour\"},\"done\":false}\n{\"done\":true}\n",
            ),
        )
        assertEquals(
            listOf("Il fait ", "beau."),
            streamed(
                LlmProviderType.NVIDIA,
                "data: {\"choices\":[{\"delta\":{\"content\":\"Il fait \"}}]}\n",
                "data: {\"choices\":[{\"delta\":{\"content\":\"beau.\"}}]}\ndata: [DONE]\n",
            ),
        )
    }

    @Test
    fun openAiStopsAfterFourToolRounds() = runBlocking {
        var posts = 0
        val client = mockClient(llm = true) {
            // Every reply is a tool call with no arguments, so the provider keeps calling the
            // tool.
            posts++
            respond(ByteReadChannel("data: {\"choices\":[{\"delta\":{\"tool_calls\":[{\"index\":0,\"function\":{\"name\":\"meteo\"}}]}}]}\n"))
        }
        val tool = EchoTool()
        val provider = OpenAiCompatibleProvider(LlmRuntimeConfig(LlmProviderType.NVIDIA, "https://nv.test/v1", "m", apiKey = "k"), client, listOf(tool))
        // There are four tool rounds, each run with arguments {}, then a fifth POST whose tool
        // call is not run, so the reply ends empty. Four results plus the final request make 5
        // POSTs.
        assertEquals("", provider.text())
        assertEquals(5, posts)
        assertEquals(List(4) { "{}" }, tool.calls)
    }

    @Test
    fun openAiErrorBodyBecomesLlmException() {
        // Message format: status code and reason, an em dash, then the error message from the
        // body.
        val client = mockClient(llm = true) { json("{\"error\":{\"message\":\"Quota dépassé\"}}", HttpStatusCode.TooManyRequests) }
        val provider = OpenAiCompatibleProvider(LlmRuntimeConfig(LlmProviderType.NVIDIA, "https://nv.test/v1", "m", apiKey = "k"), client)
        assertEquals("429 Too Many Requests — Quota dépassé", expectLlmException { provider.text() })
    }

    @Test
    fun openAiWithoutKeyRefusesBeforeAnyRequest() {
        var posts = 0
        val client = mockClient(llm = true) { posts++; respond("") }
        // A key made only of spaces counts as missing.
        val provider = LlmProviderFactory.create(LlmRuntimeConfig(LlmProviderType.OPENROUTER, "https://router.test/v1", "m", apiKey = " "), client)
        assertTrue(expectLlmException { provider.text() }.startsWith("Aucune clé API OpenRouter"))
        // The refusal comes before any HTTP call.
        assertEquals(0, posts)
    }

    /** On-device engine stand-in: plays back scripted turn results and records the messages sent. */
    private class ScriptedEngine(private val turns: List<Pair<String, String>>) : LocalLlmEngine {
        val messages = mutableListOf<String>()
        /**
         * The n-th call plays turns[n]: it passes the text to onText when not empty and returns
         * the result JSON, after recording the messages it received. onText's return value is
         * ignored.
         */
        override suspend fun generate(messagesJson: String, toolsJson: String, options: LocalGenerationOptions, onText: (String) -> Boolean): String {
            val (text, result) = turns[messages.size]
            messages += messagesJson
            if (text.isNotEmpty()) onText(text)
            return result
        }
        override suspend fun warmup(messagesJson: String, toolsJson: String) = Unit
        override fun cancel() = Unit
    }

    @Test
    fun localProviderRunsToolRoundAndReportsStats() = runBlocking {
        // Turn 1 asks for the meteo tool without text. Turn 2 answers with text and token stats.
        val engine = ScriptedEngine(
            listOf(
                "" to """{"ok":true,"message":{"role":"assistant","tool_calls":[{"id":"t1","function":{"name":"meteo","arguments":"{\"ville\":\"Nice\"}"}}]}}""",
                "Beau temps à Nice." to """{"ok":true,"message":{"role":"assistant","content":"Beau temps à Nice."},"output_tokens":50,"generation_ms":2000}""",
            ),
        )
        val stats = mutableListOf<LocalTurnStats>()
        val tool = EchoTool()
        // The local provider gets the engine and a stats callback; the mock client only answers
        // empty bodies.
        val provider = LlmProviderFactory.create(
            LlmRuntimeConfig(LlmProviderType.LOCAL, "", "petit"), mockClient { respond("") }, listOf(tool), engine, { stats += it },
        )
        assertEquals("Beau temps à Nice.", provider.text())
        assertEquals(listOf("{\"ville\":\"Nice\"}"), tool.calls)
        // The tool result goes back to the engine as a tool message tied to id t1.
        assertTrue(engine.messages[1], engine.messages[1].contains("\"role\":\"tool\",\"content\":\"Soleil, 21°C\",\"tool_call_id\":\"t1\""))
        // One stats entry per engine turn: 50 tokens in 2000 ms give 25 tokens per second, and the
        // tool turn, which has no counts, gives 0.0.
        assertEquals(listOf(0.0, 25.0), stats.map { it.tokensPerSecond })
    }

    @Test
    fun localOverflowDropsOldestExchangeThenFailsWhenNothingLeft() {
        // Both engine calls report a context overflow.
        val engine = ScriptedEngine(
            listOf(
                "" to """{"ok":false,"error":"CONTEXT_OVERFLOW"}""",
                "" to """{"ok":false,"error":"CONTEXT_OVERFLOW"}""",
            ),
        )
        val provider = LocalLlmProvider(LlmRuntimeConfig(LlmProviderType.LOCAL, "", "petit"), engine)
        val history = LlmRequest(
            "",
            listOf(
                ConversationMessage(MessageRole.SYSTEM, "sys"),
                ConversationMessage(MessageRole.USER, "ancienne question"),
                ConversationMessage(MessageRole.ASSISTANT, "ancienne réponse"),
                ConversationMessage(MessageRole.USER, "nouvelle question"),
            ),
        )
        // The first call sends the full history. The retry drops the oldest question and answer
        // but keeps the system prompt and the new question. Once nothing more can be dropped, the
        // provider gives up with the user-facing message.
        val message = expectLlmException { provider.text(history) }
        assertEquals("La demande est trop longue pour l'IA locale. Commence une nouvelle discussion.", message)
        assertTrue(engine.messages[0].contains("ancienne question"))
        assertFalse(engine.messages[1].contains("ancienne"))
        assertTrue(engine.messages[1].contains("nouvelle question"))
    }

    @Test
    fun localWithoutEngineFailsWhenCollected() {
        // Creating a local provider without an engine succeeds; the failure only appears when the
        // stream is collected.
        val provider = LlmProviderFactory.create(LlmRuntimeConfig(LlmProviderType.LOCAL, "", "petit"), mockClient { respond("") })
        assertTrue(expectLlmException { provider.text() }.startsWith("L'IA locale n'est pas prête"))
    }
}
