package com.dortanex.core

import io.ktor.client.HttpClient
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * Contrôle du compte de recherche, interrogé via l'endpoint configuré avec
 * le mode « verifier ».
 *
 * Les échecs de contrôle sont lus dans la réponse quand elle est renseignée
 * (`error` du JSON), pour remonter le message tel qu'il est formulé côté
 * serveur.
 */
object SearchAccount {

    /**
     * Vérifie le compte décrit par [settings] auprès de son endpoint.
     * Le résultat est une phrase à afficher telle quelle, en français.
     */
    suspend fun verify(client: HttpClient, settings: SearchSettings): String {
        // Blank credentials return a prompt without sending any request.
        if (settings.login.isBlank() || settings.password.isBlank()) {
            return "Renseignez le login et le mot de passe du compte Exemplia."
        }
        // Network and parsing exceptions are turned into a displayable message instead of being
        // thrown.
        return try {
            val body = buildJsonObject {
                put("app", "Proappli Talk")
                put("login", settings.login)
                put("passe", settings.password)
                put("mode", "verifier")
                put("format", "json")
            }.toString()
            val response = client.post(settings.endpoint) {
                contentType(ContentType.Application.Json)
                setBody(body)
            }
            // The body is parsed before the status check so that error responses can supply their
            // own "error" text. A body that is not JSON, or not an object, gives null instead of
            // throwing.
            val root = runCatching { LlmJson.instance.parseToJsonElement(response.bodyAsText()).jsonObject }.getOrNull()
            if (!response.status.isSuccess()) {
                val message = root
                    ?.get("error")
                    ?.jsonPrimitive
                    ?.contentOrNull
                return message ?: "Contrôle impossible (HTTP ${response.status.value})"
            }
            // A missing "expire" means the reply is unreadable. An empty value means an active
            // subscription with no end date.
            val expire = root?.get("expire")?.jsonPrimitive?.contentOrNull
            val compte = root?.get("compte")?.jsonPrimitive?.contentOrNull ?: settings.login
            when {
                expire == null -> "Réponse du serveur illisible."
                expire.isBlank() -> "Compte « $compte » valide, abonnement actif sans date limite."
                else -> "Compte « $compte » valide, payant jusqu'au $expire."
            }
        } catch (e: Exception) {
            "Contrôle impossible : ${e.message ?: "erreur réseau"}"
        }
    }
}
