/*
 * Downloads an image through the runtime's HTTP client and returns its body bytes with a MIME
 * type.
 */
package com.dortanex.android

import io.ktor.client.request.get
import io.ktor.client.statement.bodyAsBytes
import io.ktor.http.isSuccess

internal class SearchedImageDownload(
    private val runtime: DortanexRuntime,
    private val urlString: String,
) {
    suspend fun fetch(): Pair<ByteArray, String> {
        val response = runtime.client.get(urlString)
        // A non-success status throws IllegalStateException naming the code, for example "HTTP
        // 404".
        if (!response.status.isSuccess()) error("HTTP ${response.status.value}")
        // Parameters after ';' are dropped, so "image/png; q=1" gives "image/png". A missing or
        // blank header becomes image/jpeg.
        val mime =
            response.headers["Content-Type"]
                ?.substringBefore(';')
                ?.trim()
                ?.ifBlank { "image/jpeg" }
                ?: "image/jpeg"
        return response.bodyAsBytes() to mime
    }
}
