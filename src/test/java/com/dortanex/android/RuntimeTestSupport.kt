package com.dortanex.android

import android.os.Looper
import com.dortanex.core.LlmProviderType
import com.dortanex.core.LlmRuntimeConfig
import com.dortanex.core.SearchSettings
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** A local server on the loopback address: Ollama's POST /api/chat and the search endpoint, answered by [answer]. */
class TestServer : AutoCloseable {
    class Reply(val status: Int, val body: String)

    /** Request bodies received, in order. */
    val received = CopyOnWriteArrayList<String>()

    @Volatile
    var answer: (path: String, body: String) -> Reply = { _, body -> ollama("Réponse à : ${lastUser(body)}") }

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        createContext("/") { exchange ->
            val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
            received += body
            val reply = answer(exchange.requestURI.path, body)
            exchange.sendResponseHeaders(reply.status, 0)
            exchange.responseBody.use { it.write(reply.body.toByteArray()) }
        }
        start()
    }

    val baseUrl: String get() = "http://${server.address.hostString}:${server.address.port}"

    val ollamaConfig: LlmRuntimeConfig get() = LlmRuntimeConfig.create(type = LlmProviderType.OLLAMA, baseUrl = baseUrl, model = "m")

    override fun close() = server.stop(0)

    companion object {
        /** An NDJSON stream giving [text] in a few chunks, then done. */
        fun ollama(text: String): Reply = Reply(200, buildString {
            text.chunked(7).forEach { part ->
                append(buildJsonObject {
                    putJsonObject("message") { put("role", "assistant"); put("content", part) }
                    put("done", false)
                }).append('\n')
            }
            append("{\"done\":true}\n")
        })

        /** The content of the last user message of a /api/chat body. */
        fun lastUser(body: String): String = Json.parseToJsonElement(body).jsonObject["messages"]!!.jsonArray
            .last { it.jsonObject["role"]!!.jsonPrimitive.content == "user" }.jsonObject["content"]!!.jsonPrimitive.content
    }
}

/** A runtime on the main looper, as MainActivity makes it; with a [server], its LLM requests go there. */
fun newRuntime(server: TestServer? = null): DortanexRuntime =
    DortanexRuntime(RuntimeEnvironment.getApplication(), CoroutineScope(SupervisorJob() + Dispatchers.Main)).also { runtime ->
        server?.let { runtime.saveSettings(it.ollamaConfig, SearchSettings(), "") }
    }

/** Runs the main looper (and lets network threads work) until [condition] holds. */
fun waitFor(timeoutMs: Long = 10_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "Condition not met within $timeoutMs ms" }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        Thread.sleep(5)
    }
}

/** Runs [block] in the runtime's scope (main looper) and returns its result. */
fun <T> DortanexRuntime.await(block: suspend () -> T): T {
    var result: Result<T>? = null
    scope.launch { result = runCatching { block() } }
    waitFor { result != null }
    return result!!.getOrThrow()
}
