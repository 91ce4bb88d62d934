/*
 * Ktor test helpers shared by the core tests: a mock HTTP client driven by a per-test handler, a
 * JSON reply builder, and a reader that returns a captured request body as text.
 */
package com.dortanex.core

import io.ktor.client.HttpClient
import io.ktor.client.engine.mock.MockEngine
import io.ktor.client.engine.mock.MockRequestHandleScope
import io.ktor.client.engine.mock.respond
import io.ktor.client.request.HttpRequestData
import io.ktor.client.request.HttpResponseData
import io.ktor.content.TextContent
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.content.ByteArrayContent
import io.ktor.http.headersOf

/** Test client answering like the servers the app talks to, by URL host and path. */
internal fun mockClient(
    llm: Boolean = false,
    handler: suspend MockRequestHandleScope.(HttpRequestData) -> HttpResponseData,
): HttpClient {
    val engine = MockEngine { request -> handler(request) }
    // llm = true adds configureLlmClient with its default arguments; otherwise the client is left
    // bare.
    return if (llm) HttpClient(engine) { configureLlmClient() } else HttpClient(engine)
}

/**
 * Replies with the text and a JSON Content-Type header, with status 200 unless another is given.
 */
internal fun MockRequestHandleScope.json(text: String, status: HttpStatusCode = HttpStatusCode.OK) =
    respond(text, status, headersOf(HttpHeaders.ContentType, ContentType.Application.Json.toString()))

/**
 * Text bodies are read directly, and byte bodies are decoded with the platform default charset.
 * Any other kind of body reads as empty.
 */
internal fun HttpRequestData.bodyText(): String = when (val b = body) {
    is TextContent -> b.text
    is ByteArrayContent -> String(b.bytes())
    else -> ""
}
