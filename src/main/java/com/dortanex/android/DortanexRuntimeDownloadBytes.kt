package com.dortanex.android

import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.url
import io.ktor.client.statement.HttpStatement
import io.ktor.client.statement.bodyAsBytes
import io.ktor.http.HttpMethod
import io.ktor.http.isSuccess

/**
 * Télécharge l'image par une requête GET ; échoue si le statut HTTP n'est pas un succès.
 */
internal suspend fun DortanexRuntime.downloadBytes(urlString: String): ByteArray {
    val builder = HttpRequestBuilder().apply { url(urlString); method = HttpMethod.Get }
    val response = HttpStatement(builder, client).execute()
    // A non-success status throws IllegalStateException with the numeric code, for example "HTTP
    // 404", before the body is read.
    if (!response.status.isSuccess()) error("HTTP ${response.status.value}")
    return response.bodyAsBytes()
}
