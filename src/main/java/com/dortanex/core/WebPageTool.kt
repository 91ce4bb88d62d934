/*
 * Fetches a web page over HTTP for a language-model tool call and reduces its HTML to a plain-text
 * summary. `execute` reads the `url` argument from JSON and sends a GET with browser-like headers.
 * It passes the body to `extractText`, which uses Jsoup to list the form controls first, then
 * strips layout tags and keeps only text blocks. Each failure returns a French message string
 * instead of throwing, except coroutine cancellation, which is rethrown. The reply joins the
 * title, the URL, the text capped at `maxChars` and the control list.
 */
package com.dortanex.core

import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpHeaders
import io.ktor.http.isSuccess

import java.util.Locale
import java.util.concurrent.CancellationException

import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

import org.jsoup.Jsoup
import org.jsoup.nodes.Document
import org.jsoup.nodes.Element
import org.jsoup.safety.Safelist

/**
 * Permet à l'IA de **lire le contenu d'une page web** directement depuis une URL.
 *
 * Rien n'est affiché : l'app télécharge le HTML et n'en retient que le texte utile ainsi
 * qu'une description des éléments interactifs (formulaires, champs, boutons).
 */
class WebPageTool(
    private val client: HttpClient,
    private val maxChars: Int = 6000,
) : LlmTool {

    companion object {
        const val TOOL_NAME = "lire_page_web"

        /** En-tête « navigateur » envoyé avec chaque requête. */
        const val BROWSER_USER_AGENT =
            "Mozilla/5.0 (Linux; Android 15) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/131.0.0.0 Mobile Safari/537.36"
    }

    /**
     * The JSON-schema parameters declare one required string property `url`, the same key
     * `extractUrl` reads back.
     */
    override val spec = LlmToolSpec(
        name = TOOL_NAME,
        description = "Lit une page web par requête HTTP directe (SANS visionneuse), pour un article ou un site STATIQUE. ATTENTION : ne marche PAS pour les sites dynamiques/anti-bot (Amazon, Houra, React…) qui rendent leur contenu en JavaScript. Si la page est AFFICHÉE dans la visionneuse de l'app, n'utilise PAS cet outil : utilise page_web action=lire (elle lit le DOM réel).",
        parameters = buildJsonObject {
            put("type", "object")
            putJsonObject("properties") {
                putJsonObject("url") {
                    put("type", "string")
                    put("description", "L'URL complète de la page (https://…)")
                }
            }
            putJsonArray("required") { add("url") }
        },
    )

    override suspend fun execute(argumentsJson: String): String {
        val url = extractUrl(argumentsJson) ?: return "Aucune URL exploitable n'a été fournie."
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            return "URL non prise en charge : $url"
        }

        val html = try {
            val response = client.get(url) {
                header(HttpHeaders.UserAgent, BROWSER_USER_AGENT)
                header(HttpHeaders.Accept, "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8")
                header(HttpHeaders.AcceptLanguage, "fr,en;q=0.8")
            }
            // A non-2xx status ends the call with its numeric code, so a 404 reply gives "(HTTP
            // 404)" and the body is never read.
            if (!response.status.isSuccess()) {
                return "La lecture de la page a échoué (HTTP ${response.status.value})."
            }
            response.bodyAsText()
        } catch (t: CancellationException) {
            // Cancellation must propagate so the calling coroutine really stops. Without this
            // branch it would fall into the generic Exception branch and be reported as a failed
            // page read.
            throw t
        } catch (t: Exception) {
            return "La lecture de la page a échoué : ${t.message ?: "erreur réseau"}"
        }

        val (title, text, interactive) = try {
            extractText(html)
        } catch (e: Exception) {
            return "Le contenu de la page est illisible."
        }
        // A page with no text but some controls still produces a reply, because the control list
        // alone is returned.
        if (text.isBlank() && interactive.isBlank()) return "La page ne contient pas de contenu exploitable."

        // Only the text is cut. With the default 6000, a 9000-character text keeps its first 6000
        // characters plus the marker. The title, URL and control list are never shortened, so the
        // reply can exceed `maxChars`.
        val truncated = if (text.length > maxChars) text.take(maxChars) + "\n[…texte tronqué]" else text
        return buildString {
            append("Titre : ").append(title.ifBlank { "(sans titre)" })
            append('\n').append("URL : ").append(url)
            if (truncated.isNotBlank()) append('\n').append(truncated)
            if (interactive.isNotBlank()) append('\n').append(interactive)
        }
    }

    private fun extractUrl(argumentsJson: String): String? {
        // Malformed JSON or a non-object root gives null instead of an exception. A missing or
        // blank `url` also gives null at the next line.
        val obj = runCatching { LlmJson.instance.parseToJsonElement(argumentsJson).jsonObject }.getOrNull()
            ?: return null
        return obj["url"]?.jsonPrimitive?.contentOrNull?.takeIf { it.isNotBlank() }
    }

    /**
     * Titre + texte de la page, en ne gardant que les passages qui portent du sens, + description
     * des éléments interactifs (relevée avant le nettoyage du document).
     */
    private fun extractText(html: String): Triple<String, String, String> {
        val document = Jsoup.parse(html)
        // Controls are collected before the removal below. Removing header, nav, footer and aside
        // would also delete any form inside them, such as a search box in a header.
        val interactive = describeInteractiveElements(document)
        document.select("script,style,nav,footer,header,aside,noscript").remove()
        val title = document.title().trim()
        // Content is taken from the first article or main element, else the body, else the whole
        // document.
        val root = document.selectFirst("article,main") ?: document.body() ?: document
        // Each block is reduced to plain text by cleaning its inner HTML with an empty safelist.
        // Empty blocks leave extra blank lines that the regex folds, e.g. "a\n\n\n\nb" becomes
        // "a\n\nb".
        val text = root.select("p,h1,h2,h3,h4,h5,h6,li,td,th,pre,blockquote")
            .joinToString("\n\n") { element ->
                Jsoup.clean(element.html(), "", Safelist.none(), Document.OutputSettings()).trim()
            }
            .replace(Regex("\n{3,}"), "\n\n")
            .trim()
        return Triple(title, text, interactive)
    }

    /** Liste numérotée des contrôles, regroupés par formulaire, puis ceux hors de tout formulaire. */
    private fun describeInteractiveElements(document: Document): String {
        val out = StringBuilder()
        val controls = document.select("input,textarea,select,button")
        if (controls.isEmpty()) return ""
        out.append("Éléments interactifs de la page :")
        // The counter runs across every form and then the isolated controls, so each listed
        // control gets a distinct number.
        var index = 1
        for (form in document.select("form")) {
            out.append("\nFormulaire")
            form.attr("action").takeIf { it.isNotBlank() }?.let {
                out.append(" (action=").append(it).append(")")
            }
            out.append(" :")
            for (element in form.select("input,textarea,select,button")) {
                describeControl(element, index++, out)
            }
        }
        // A control is isolated when none of its ancestors is a form element. Only those are
        // listed again, because the ones inside forms were already numbered above.
        val orphan = controls.filter { control -> control.parents().none { it.tagName() == "form" } }
        if (orphan.isNotEmpty()) {
            out.append("\nÉléments isolés :")
            for (element in orphan) {
                describeControl(element, index++, out)
            }
        }
        return out.toString()
    }

    private fun describeControl(element: Element, index: Int, out: StringBuilder) {
        val tag = element.tagName().lowercase(Locale.ROOT)
        // The type attribute wins when present. Otherwise a French name is chosen from the tag,
        // e.g. a textarea gives "texte multi-lignes" and an input without a type gives "input".
        val type = element.attr("type").ifBlank {
            when (tag) {
                "button" -> "bouton"
                "textarea" -> "texte multi-lignes"
                "select" -> "liste déroulante"
                else -> tag
            }
        }
        // Falls back to the element id when the name attribute is blank.
        val name = element.attr("name").ifBlank { element.id() }
        // Libellé : placeholder, sinon aria-label, sinon le <label for="id"> associé.
        val label = element.attr("placeholder").ifBlank {
            element.attr("aria-label").ifBlank {
                val id = element.id()
                if (id.isNotBlank()) {
                    // A detached element has no owner document, so the label lookup yields an
                    // empty string.
                    element.ownerDocument()
                        ?.getElementsByAttributeValue("for", id)
                        ?.firstOrNull { it.normalName() == "label" }
                        ?.text() ?: ""
                } else {
                    ""
                }
            }
        }
        // Only the first option's text is shown, as a sample of a select's choices.
        val text = element.selectFirst("option")?.text() ?: ""
        out.append("\n").append(index).append(". ")
        out.append(tag).append(" (").append(type).append(")")
        if (name.isNotBlank()) {
            out.append(", nom=").append(name)
        }
        if (label.isNotBlank()) {
            out.append(", libellé=\"").append(label).append("\"")
        }
        if (text.isNotBlank()) {
            out.append(", options ex. \"").append(text).append("\"")
        }
        // Text is taken only for button tags or for types submit or button. An input element has
        // no child text, so for those nothing is appended.
        val buttonText = if (tag == "button" || type == "submit" || type == "button") element.text().trim() else ""
        if (buttonText.isNotBlank()) {
            out.append(", texte=\"").append(buttonText).append("\"")
        }
    }
}
