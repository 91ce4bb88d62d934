package com.dortanex.core

import io.ktor.client.HttpClient
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.HttpStatement
import io.ktor.client.statement.bodyAsChannel
import io.ktor.http.HttpMethod
import io.ktor.http.isSuccess
import io.ktor.utils.io.jvm.javaio.toInputStream

import java.io.ByteArrayOutputStream
import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/**
 * Outil « Enregistrer une image du web » : télécharge une image à partir de son URL dans le
 * dossier d'images du projet courant, pour que l'utilisateur la retrouve ensuite dans la section
 * Images.
 */
class SaveWebImageTool(
    private val client: HttpClient,
    private val projectName: () -> String?,
    private val imageQuery: () -> String = { "" },
    private val maxBytes: Long = 20L * 1024L * 1024L,
    private val saveImage: suspend (name: String, data: ByteArray, mimeType: String) -> String?,
) : LlmTool {

    override val spec = LlmToolSpec(
        name = TOOL_NAME,
        description = "Enregistre dans le dossier d'images du projet courant une image issue du web, " +
            "à partir de son URL (donnée par la recherche d'images). À utiliser quand l'utilisateur " +
            "veut garder, copier ou archiver une image trouvée dans le projet en cours.",
        parameters = buildJsonObject {
            put("type", "object")
            putJsonObject("properties") {
                putJsonObject("url") {
                    put("type", "string")
                    put("description", "L'URL complète de l'image (https://…)")
                }
                putJsonObject("nom") {
                    put("type", "string")
                    put("description", "Nom de fichier souhaité, sans extension (facultatif)")
                }
            }
            putJsonArray("required") { add("url") }
        },
    )

    override suspend fun execute(argumentsJson: String): String {
        val url = extractUrl(argumentsJson) ?: return "Aucune URL exploitable n'a été fournie."
        val projet = projectName() ?: return "Aucun projet actif : impossible d'enregistrer l'image."
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            return "URL non prise en charge : $url"
        }

        val (octets, mime) = try {
            telecharger(url)
        } catch (c: CancellationException) {
            throw c
        } catch (e: Exception) {
            return "Le téléchargement de l'image a échoué : ${e.message ?: "erreur réseau"}"
        }
        if (octets.isEmpty()) return "L'image est vide ou introuvable : $url"

        val nom = suggestedName(url, argumentsJson)
        val chemin = try {
            saveImage(nom, octets, mime)
        } catch (c: CancellationException) {
            throw c
        } catch (e: Exception) {
            return "L'enregistrement de l'image a échoué : ${e.message ?: "erreur d'écriture"}"
        } ?: return "L'écriture de l'image a échoué dans le dossier du projet."

        return "Image enregistrée dans le projet « $projet » : $chemin. " +
            "Préviens l'utilisateur qu'elle est disponible dans la section Images."
    }

    /** Télécharge l'image et renvoie ses octets et son type MIME (chaîne vide si absent). */
    private suspend fun telecharger(url: String): Pair<ByteArray, String> = withContext(Dispatchers.IO) {
        HttpStatement(HttpRequestBuilder().apply { url(url); method = HttpMethod.Get }, client).execute { reponse ->
            if (!reponse.status.isSuccess()) error("HTTP ${reponse.status.value}")
            val mime = reponse.headers["Content-Type"]?.substringBefore(';')?.trim().orEmpty()
            val annonce = reponse.headers["Content-Length"]?.toLongOrNull()
            if (annonce != null && annonce > maxBytes) error("image trop volumineuse ($annonce octets)")
            val octets = lireAuPlus(reponse, maxBytes)
            octets to mime
        }
    }

    /** Lit le corps de la réponse en s'arrêtant dès que [limite] octets sont dépassés. */
    private suspend fun lireAuPlus(reponse: HttpResponse, limite: Long): ByteArray {
        val tampon = ByteArrayOutputStream()
        reponse.bodyAsChannel().toInputStream().use { flux ->
            val bloc = ByteArray(8192)
            var total = 0L
            while (true) {
                val lus = flux.read(bloc)
                if (lus < 0) break
                total += lus
                if (total > limite) error("image trop volumineuse (plus de $limite octets)")
                tampon.write(bloc, 0, lus)
            }
        }
        return tampon.toByteArray()
    }

    private fun extractUrl(argumentsJson: String): String? {
        val args = runCatching {
            LlmJson.instance.parseToJsonElement(argumentsJson).jsonObject
        }.getOrNull() ?: return null
        return args["url"]?.jsonPrimitive?.contentOrNull?.takeIf { it.isNotBlank() }
    }

    /**
     * Nom de fichier : le `nom` fourni par le modèle, sinon les mots-clés de la dernière recherche
     * d'image passés par [slugify], sinon le nom du fichier de l'URL (ou `image` à défaut).
     */
    private fun suggestedName(url: String, argumentsJson: String): String {
        val args = runCatching {
            LlmJson.instance.parseToJsonElement(argumentsJson).jsonObject
        }.getOrNull()
        val fourni = args?.get("nom")?.jsonPrimitive?.contentOrNull
        if (!fourni.isNullOrBlank()) return fourni
        val motsCles = imageQuery().trim()
        if (motsCles.isNotBlank()) return slugify(motsCles)
        return url.substringBefore('?')
            .substringAfterLast('/')
            .substringBefore('#')
            .ifBlank { "image" }
    }

    companion object {
        const val TOOL_NAME = "enregistrer_image"

        /** Mots vides retirés d'une requête pour n'en garder que le sens. */
        private val MOTS_VIDES = setOf(
            "cherche", "chercher", "recherche", "des", "images", "une", "un", "de", "du", "la",
            "le", "les", "sur", "pour", "montre", "trouve",
        )

        /**
         * Transforme une requête en nom de fichier lisible : minuscules, tout caractère hors
         * `[a-z0-9]` servant de séparateur, mots vides retirés, mots joints par un tiret et
         * tronqués à 64 caractères (`image` s'il ne reste aucun mot).
         */
        fun slugify(texte: String): String {
            val noyau = texte.lowercase()
                .split(Regex("[^a-z0-9]+"))
                .filter { it.isNotBlank() && it !in MOTS_VIDES }
                .joinToString("-")
            return noyau.ifBlank { "image" }.take(64)
        }
    }
}
