/*
 * Exposes a tool the language model can call to list the latest articles from the user's selected
 * RSS feeds, optionally narrowed to one subject. `execute` first checks that the feature is
 * enabled and that at least one source is selected. It then reads the subject from the call's JSON
 * arguments and sends one JSON POST with credentials, mode, subject, count and sources. Finally it
 * turns the response into French text for the model. Handled failures (disabled, no sources,
 * network error, non-2xx status, no articles) come back as instruction strings rather than
 * exceptions. Found articles go to the optional `onResults` callback before being formatted as a
 * numbered list.
 */
package com.dortanex.core

import io.ktor.client.HttpClient
import io.ktor.client.request.preparePost
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/**
 * Outil d'actualités — « la une » des sources RSS sélectionnées par l'utilisateur.
 * Le serveur (`mode: actus`) ne renvoie que les derniers articles ; ce n'est PAS un
 * moteur de recherche. Le sujet est donc OPTIONNEL et sert seulement de FILTRE sur la une.
 */
class NewsTool(
    private val client: HttpClient,
    private val settings: SearchSettings,
    /** URLs des flux RSS sélectionnés par l'utilisateur. */
    private val sourceUrls: () -> List<String>,
    private val count: Int = 10,
    /** Appelé avec le sujet et les articles trouvés. */
    private val onResults: ((query: String, articles: List<NewsArticle>) -> Unit)? = null,
) : LlmTool {

    /**
     * The model sees this name and description. `parameters` is a JSON Schema object with a single
     * string property `sujet` and no `required` list, so the model may omit it.
     */
    override val spec = LlmToolSpec(
        name = TOOL_NAME,
        description =
            "Affiche la UNE des médias préférés de l'utilisateur (les derniers articles de ses " +
            "sources, choisies dans les Réglages). ATTENTION : les flux RSS ne contiennent que la " +
            "une, PAS un moteur de recherche — si l'utilisateur cherche l'actualité D'UN SUJET " +
            "précis, utilise plutôt recherche_web (Brave). Le paramètre sujet est FACULTATIF : sans " +
            "sujet = la une complète ; avec un sujet = seulement les articles de la une qui parlent " +
            "de ce sujet (peut être vide, et c'est honnête : propose alors recherche_web).",
        parameters = buildJsonObject {
            put("type", "object")
            putJsonObject("properties") {
                putJsonObject("sujet") {
                    put("type", "string")
                    put("description", "Sujet facultatif : l'actualité porte sur ce sujet en priorité")
                }
            }
        },
    )

    /**
     * Returns text meant for the model in every handled case; the disabled and empty-result
     * messages tell it exactly what to say or suggest to the user.
     */
    override suspend fun execute(argumentsJson: String): String {
        // This is checked before anything else, so a disabled account triggers no network request.
        if (!settings.isEnabled) {
            return "Les actualités proviennent des sources de Nuvelo Cloud, une fonctionnalité " +
                "réservée aux abonnés. Dis à l'utilisateur, en une phrase : « Les actualités " +
                "nécessitent un abonnement Nuvelo Cloud. Vous pouvez en prendre un sur " +
                "nuvelo.example. »"
        }
        // `sourceUrls` is a function called on each execution, so a change of selection in
        // settings applies to the next call without rebuilding the tool.
        val sources = sourceUrls()
        if (sources.isEmpty()) {
            return "Aucune source d'actualité sélectionnée : l'utilisateur peut en cocher dans les " +
                "Réglages (Sources d'actualité)."
        }

        // Filtre optionnel ; vide = la une complète.
        val sujet = extractSujet(argumentsJson)

        val response = try {
            val body = buildJsonObject {
                put("app", "Nuvelo Talk")
                put("login", settings.login)
                put("passe", settings.password)
                put("mode", "actus")
                // The `q` key is sent even when the subject is empty, so the request always
                // carries it.
                put("q", sujet) // filtre optionnel sur la une
                put("count", count)
                put("format", "json")
                putJsonArray("sources") { sources.forEach { add(it) } }
            }.toString()
            client.preparePost(settings.endpoint) {
                contentType(ContentType.Application.Json)
                setBody(body)
            }.execute()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // When the exception has no message, the text falls back to "erreur réseau".
            return "La récupération des actualités a échoué : ${e.message ?: "erreur réseau"}"
        }

        if (!response.status.isSuccess()) {
            // A 403 reports the server's `error` field, or "compte non autorisé" if the body has
            // none; any other non-2xx status such as 500 yields "(HTTP 500)".
            if (response.status.value == 403) {
                val reason = extractError(response.bodyAsText()) ?: "compte non autorisé"
                return "Les actualités sont refusées : $reason"
            }
            return "La récupération des actualités a échoué (HTTP ${response.status.value})."
        }

        val rawJson = response.bodyAsText()
        val articles = parseArticles(rawJson)
        // Champ optionnel `info` de la réponse.
        val info = runCatching {
            LlmJson.instance.parseToJsonElement(rawJson).jsonObject["info"]
                ?.jsonPrimitive?.contentOrNull
        }.getOrNull()

        // When `info` is present, an empty list is treated as a subject-filter miss and the model
        // is steered to `recherche_web`; otherwise a generic "nothing available" reply is
        // returned.
        if (articles.isEmpty()) {
            // Honnête : « aucun article du sujet » → le LLM orientera vers recherche_web.
            return if (info != null) {
                "$info. Dis à l'utilisateur qu'aucun article de sa une ne parle de ce sujet, et " +
                    "propose-lui de chercher l'actualité du sujet sur le web avec l'outil " +
                    "recherche_web."
            } else {
                "Aucune actualité disponible pour le moment."
            }
        }

        // The callback runs only when at least one article exists. It receives the trimmed
        // subject, which may be empty.
        onResults?.invoke(sujet, articles)

        // Format : « [source] titre (date) + URL + extrait ».
        return buildString {
            // A server note takes the place of the subject or front-page heading.
            if (info != null) {
                appendLine("Note : $info.")
                appendLine()
            } else if (sujet.isNotBlank()) {
                appendLine("Actualités récentes sur « $sujet » :")
            } else {
                appendLine("Actualités récentes des sources de l'utilisateur :")
            }
            // For two articles where only the first has an excerpt, the output is "1. [src] title
            // (date)", url, excerpt, then "2. [src] title (date)", url, each on its own line.
            articles.forEachIndexed { index, article ->
                appendLine("${index + 1}. [${article.source}] ${article.titre} (${article.date})")
                append(article.url)
                if (article.extrait.isNotBlank()) append('\n').append(article.extrait)
                appendLine()
            }
            append("Présente ces actualités brièvement en français, source par source.")
        }
    }

    /**
     * `{"sujet":"  climat "}` gives "climat"; malformed JSON, a missing key or a JSON null all
     * give "".
     */
    private fun extractSujet(argumentsJson: String): String {
        val root = runCatching {
            LlmJson.instance.parseToJsonElement(argumentsJson).jsonObject
        }.getOrNull() ?: return ""
        return (root["sujet"]?.jsonPrimitive?.contentOrNull ?: "").trim()
    }

    /**
     * Returns null when the body is not a JSON object or lacks `error`, letting the caller use its
     * default reason.
     */
    private fun extractError(raw: String): String? {
        val root = runCatching {
            LlmJson.instance.parseToJsonElement(raw).jsonObject
        }.getOrNull() ?: return null
        return root["error"]?.jsonPrimitive?.contentOrNull
    }

    /** Extrait [{titre,url,extrait,date,source}] du JSON du serveur (mode actus). */
    private fun parseArticles(raw: String): List<NewsArticle> {
        val root = runCatching {
            LlmJson.instance.parseToJsonElement(raw).jsonObject
        }.getOrNull() ?: return emptyList()
        val results = root["results"]?.jsonArray ?: return emptyList()
        // Entries with a missing or blank `url` are dropped; any other missing field becomes an
        // empty string.
        return results.mapNotNull { el ->
            val o = el.jsonObject
            val url = o["url"]?.jsonPrimitive?.contentOrNull.orEmpty()
            if (url.isBlank()) null else NewsArticle(
                titre = o["titre"]?.jsonPrimitive?.contentOrNull.orEmpty(),
                url = url,
                extrait = o["extrait"]?.jsonPrimitive?.contentOrNull.orEmpty(),
                date = o["date"]?.jsonPrimitive?.contentOrNull.orEmpty(),
                source = o["source"]?.jsonPrimitive?.contentOrNull.orEmpty(),
            )
        }
    }

    companion object {
        const val TOOL_NAME = "actualites"
    }
}
