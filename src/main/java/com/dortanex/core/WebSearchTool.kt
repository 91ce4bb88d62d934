/*
 * Gives a language model a web search tool. `execute` reads a query and a search type from the
 * model's JSON arguments, posts them with the stored credentials to the configured endpoint, and
 * turns the JSON reply into text for the model. Each failure stage returns a French message
 * instead of throwing: unreadable arguments, disabled settings, request exceptions and non-success
 * status. The one exception is coroutine cancellation, which still propagates. For image searches,
 * results that have a thumbnail go to the optional callback before the model receives markdown
 * image lines. Otherwise, or when no image parses, the results are flattened into numbered
 * entries.
 */
package com.dortanex.core

import io.ktor.client.HttpClient
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/**
 * Outil de recherche web exécuté par l'application elle-même : la requête
 * est envoyée en POST JSON au point d'accès de [SearchSettings].
 *
 * Les résultats (JSON de l'API) sont aplatis en texte lisible avant d'être
 * rendus au modèle.
 */
class WebSearchTool(
    private val client: HttpClient,
    private val settings: SearchSettings,
    private val count: Int = 5,
    /**
     * Rappel des résultats de type IMAGE (requête, images trouvées).
     * Appelé avant que le texte ne soit renvoyé au modèle.
     */
    private val onImages: ((query: String, images: List<WebImageResult>) -> Unit)? = null
) : LlmTool {

    /**
     * The schema requires a "requete" string and allows an optional "type" enum. Its enum values
     * match SEARCH_TYPES, but extractType still enforces that list itself, because the model may
     * send any value.
     */
    override val spec = LlmToolSpec(
        name = TOOL_NAME,
        description = "Recherche générique d'informations à jour sur Internet : faits précis, prix, horaires, un lieu, une personne, une information dont tu n'es pas certain. NE PAS utiliser pour l'actualité : dans ce cas, utilise l'outil « actualites » (sources préférées de l'utilisateur), sauf demande explicite d'une recherche web générique. Le parametre type permet de chercher des images ou des videos.",
        parameters = buildJsonObject {
            put("type", "object")
            putJsonObject("properties") {
                putJsonObject("requete") {
                    put("type", "string")
                    put("description", "La requête de recherche, formulée en français")
                }
                putJsonObject("type") {
                    put("type", "string")
                    putJsonArray("enum") { add("web"); add("images"); add("news"); add("videos") }
                    put("description", "web (défaut) : pages web ; images : rechercher des images ; news : actualités ; videos : vidéos")
                }
            }
            putJsonArray("required") { add("requete") }
        }
    )

    /**
     * The query is checked before the enabled flag. So missing arguments are reported even when
     * search is disabled, and no request is sent unless both checks pass.
     */
    override suspend fun execute(argumentsJson: String): String {
        val query = extractQuery(argumentsJson)
            ?: return "Aucune requête exploitable n'a été fournie."
        val searchType = extractType(argumentsJson)

        if (!settings.isEnabled) {
            return "La recherche web passe par les serveurs de Nuvelio Cloud, une fonctionnalité réservée aux abonnés. Dis à l'utilisateur, en une phrase : « La recherche web nécessite un abonnement Nuvelio Cloud (nuvelio.example). Sans abonnement, je réponds avec mes connaissances. »"
        }

        // CancellationException is caught and rethrown before the generic catch so that coroutine
        // cancellation still propagates. Any other exception becomes a message, with "erreur
        // réseau" used when the exception carries no message.
        val response = try {
            requestSearch(query, searchType)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            return "La recherche web a échoué : ${e.message ?: "erreur réseau"}"
        }

        // Only a 403 has its body read, to pick up the server's "error" field. Any other non-2xx
        // status reports just its numeric code, e.g. a 500 yields "La recherche web a échoué (HTTP
        // 500)."
        if (!response.status.isSuccess()) {
            // 403 : le message d'erreur du serveur est renvoyé au modèle.
            if (response.status.value == 403) {
                val reason = extractError(response.bodyAsText()) ?: "compte non autorisé"
                return "La recherche web est refusée : $reason"
            }
            return "La recherche web a échoué (HTTP ${response.status.value})."
        }

        val body = response.bodyAsText()

        // Recherche d'IMAGES : les images sont transmises à [onImages] et le
        // modèle reçoit la syntaxe à insérer pour chacune.
        if (searchType == "images") {
            // If the body is unreadable, or no result has a non-blank image, the list is empty.
            // Control then falls through to formatResults, so an images search can still return
            // the flattened text.
            val images = parseImages(body)
            if (images.isNotEmpty()) {
                // The callback runs before the text is returned and receives the same list used to
                // build the lines. Image N in the text is therefore index N-1 in the list.
                onImages?.invoke(query, images)
                return buildString {
                    append("Voici ${images.size} images trouvées pour « $query ». ")
                    append("AFFICHE-LES DANS TA RÉPONSE en insérant EXACTEMENT, ")
                    append("sur des lignes séparées, la syntaxe ![titres](url de la ")
                    append("vignette) pour chacune — l'application les affichera dans le fil ")
                    append("de la discussion. Présente ensuite chaque image en une phrase, ")
                    append("et signale que l'utilisateur peut demander « enregistre la image N ")
                    append("dans mon projet » pour la garder :\n")
                    // Each markdown line points at the thumbnail, not the original image. A blank
                    // title is replaced so the alt text is never empty.
                    images.forEach { image ->
                        append("![").append(image.titre.ifBlank { "(sans titre)" })
                            .append("](").append(image.vignette).append(")\n")
                    }
                }
            }
            // Réponse illisible ou vide : on retombe sur l'aplatissement texte.
        }
        return formatResults(body)
    }

    /**
     * The JSON body carries the login and password next to the query, the result count and the
     * type. "format" is fixed to json, which every parser below expects.
     */
    private suspend fun requestSearch(query: String, type: String): HttpResponse {
        return client.post(settings.endpoint) {
            contentType(ContentType.Application.Json)
            setBody(
                buildJsonObject {
                    put("app", "Nuvelio Talk")
                    put("login", settings.login)
                    put("passe", settings.password)
                    put("q", query)
                    put("count", count)
                    put("type", type)
                    put("format", "json")
                }.toString()
            )
        }
    }

    /**
     * Returns null when the body is not a JSON object or has no string "error", so the caller
     * falls back to its default reason.
     */
    private fun extractError(body: String): String? {
        val root = runCatching { LlmJson.instance.parseToJsonElement(body).jsonObject }.getOrNull()
            ?: return null
        return root["error"]?.jsonPrimitive?.contentOrNull
    }

    /**
     * Accepte le nom canonique `requete` ainsi que les variantes `query` et `q`.
     */
    private fun extractQuery(argumentsJson: String): String? {
        // Arguments that fail to parse, or are not a JSON object, give null. execute turns that
        // into the "no usable query" message.
        val root = runCatching {
            LlmJson.instance.parseToJsonElement(argumentsJson).jsonObject
        }.getOrNull() ?: return null
        // Keys are tried in QUERY_KEYS order and blank values are skipped. For example,
        // {"requete":" ","q":"météo"} yields "météo".
        for (key in QUERY_KEYS) {
            root[key]?.jsonPrimitive?.contentOrNull?.takeIf { it.isNotBlank() }?.let { return it }
        }
        return null
    }

    private fun extractType(argumentsJson: String): String {
        val root = runCatching {
            LlmJson.instance.parseToJsonElement(argumentsJson).jsonObject
        }.getOrNull() ?: return "web"
        // The value is lowercased before matching, so "Images" becomes "images". A missing key, a
        // value outside SEARCH_TYPES or unparseable arguments all fall back to "web".
        val value = root["type"]?.jsonPrimitive?.contentOrNull?.lowercase()
        return if (value in SEARCH_TYPES) value!! else "web"
    }

    /** Extrait les images (`results[].image`/`original`) d'une réponse. */
    private fun parseImages(body: String): List<WebImageResult> {
        val root = runCatching { LlmJson.instance.parseToJsonElement(body).jsonObject }.getOrNull()
            ?: return emptyList()
        // A reply without a "results" array yields no images, which sends execute to the text
        // path.
        val items = root["results"]?.jsonArray ?: return emptyList()
        return items.mapNotNull { element ->
            val item = element.jsonObject
            // Items without a non-blank thumbnail are dropped. Width and height default to 0 when
            // they are absent or not integers, and a blank original becomes null.
            val vignette = item["image"]?.jsonPrimitive?.contentOrNull.orEmpty()
            if (vignette.isBlank()) return@mapNotNull null
            WebImageResult(
                item["titre"]?.jsonPrimitive?.contentOrNull.orEmpty(),
                item["url"]?.jsonPrimitive?.contentOrNull.orEmpty(),
                vignette,
                item["original"]?.jsonPrimitive?.contentOrNull?.takeIf { it.isNotBlank() },
                item["largeur"]?.jsonPrimitive?.intOrNull ?: 0,
                item["hauteur"]?.jsonPrimitive?.intOrNull ?: 0
            )
        }
    }

    /** Aplatit `results` en un texte lisible par le modèle, une fiche par résultat. */
    private fun formatResults(body: String): String {
        // An unparseable body gets its own message, separate from a readable reply whose results
        // are missing or empty.
        val root = runCatching { LlmJson.instance.parseToJsonElement(body).jsonObject }.getOrNull()
            ?: return "Réponse de recherche illisible."
        val items = root["results"]?.jsonArray
        if (items.isNullOrEmpty()) return "Aucun résultat trouvé."

        // Entries are numbered from 1, and each optional field is added on its own line only when
        // non-blank. For example, title "A", snippet "B" and url "u" give "1. A\nB\nSource : u".
        // Entries are separated by a blank line.
        return items.mapIndexed { i, element ->
            val item = element.jsonObject
            val title = item["titre"]?.jsonPrimitive?.contentOrNull.orEmpty()
            val url = item["url"]?.jsonPrimitive?.contentOrNull.orEmpty()
            val snippet = item["extrait"]?.jsonPrimitive?.contentOrNull.orEmpty()
            val date = item["date"]?.jsonPrimitive?.contentOrNull.orEmpty()
            // Vignette et image en taille originale, si présentes.
            val thumb = item["image"]?.jsonPrimitive?.contentOrNull.orEmpty()
            val original = item["original"]?.jsonPrimitive?.contentOrNull.orEmpty()
            buildString {
                append(i + 1).append(". ").append(title)
                if (date.isNotBlank()) append(" (").append(date).append(")")
                if (snippet.isNotBlank()) append('\n').append(snippet)
                if (url.isNotBlank()) append('\n').append("Source : ").append(url)
                if (thumb.isNotBlank()) append('\n').append("Vignette : ").append(thumb)
                if (original.isNotBlank()) append('\n').append("Image : ").append(original)
            }
        }.joinToString("\n\n")
    }

    companion object {
        /**
         * This public constant is also the name published in the tool spec.
         */
        const val TOOL_NAME = "recherche_web"

        /**
         * Accepted aliases for the query argument, checked in this order; the first non-blank one
         * wins.
         */
        private val QUERY_KEYS = listOf("requete", "query", "q")

        /** Types de recherche acceptés (`web` par défaut). */
        private val SEARCH_TYPES = listOf("web", "images", "news", "videos")
    }
}
