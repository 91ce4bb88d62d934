/*
 * Wraps a JSON-RPC "tools/call" endpoint for cloud files, image description, event search and a
 * web log, authenticated by a Bearer token obtained through a form login. Public methods build the
 * tool arguments and hand them to one of two transports: callTool retries once after a 401, while
 * callToolMcp fails at once. Both transports get their token from ensureToken, which serializes
 * logins behind a mutex. ensureToken keeps the token in memory and mirrors it through the
 * saveToken callback. Each reply is unwrapped down to the text of its first content item, and any
 * error becomes a CloudFilesException.
 */
package com.dortanex.core

import io.ktor.client.HttpClient
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

/**
 * Client des fichiers « cloud » : les outils MCP sont appelés sur [endpoint]
 * avec un jeton Bearer obtenu auprès de [authEndpoint] (identifiant / mot de passe).
 */
class CloudFilesClient(
    private val client: HttpClient,
    private val endpoint: String = "https://nubelia.example/mcp.php",
    private val authEndpoint: String = "https://nubelia.example/api_auth.php",
    private val login: () -> String,
    private val password: () -> String,
    private val cachedToken: () -> String?,
    private val saveToken: (String?) -> Unit,
) {
    /**
     * Serializes ensureToken, so concurrent calls that find no token trigger one login at a time
     * and do not overwrite each other's token.
     */
    private val authMutex = Mutex()
    /**
     * In-memory copy of the session token. It is filled lazily from cachedToken() and cleared
     * together with the persisted copy whenever a login fails or a 401 triggers a retry.
     */
    private var token: String? = null

    /** Fichiers du cloud sous [path] (racine si vide) pour l'application [application]. */
    suspend fun listFiles(application: String, path: String = ""): List<CloudFile> {
        // An empty path is still sent, and the server is then expected to return a flat list of
        // every file with nested relative paths.
        val args = buildJsonObject {
            put("application", application)
            put("path", path)
        }
        val body = callTool(application, "list_files", args)
        // A missing or unparseable "files" array yields an empty list rather than an error.
        val files = parse(body)?.get("files")?.jsonArray ?: return emptyList()
        val entries = files.mapNotNull { element ->
            val file = element.jsonObject
            // Entries without a "path" string are dropped. Size defaults to 0 and modified to "",
            // and every server entry is treated as a file.
            val relative = file["path"]?.jsonPrimitive?.contentOrNull ?: return@mapNotNull null
            CloudFile(
                path = relative,
                name = relative.substringAfterLast('/'),
                size = file["size"]?.jsonPrimitive?.longOrNull ?: 0L,
                modified = file["modified"]?.jsonPrimitive?.contentOrNull.orEmpty(),
                isDirectory = false,
            )
        }
        // At the root, a blank path such as "  " counts as the root too.
        return if (path.isBlank()) {
            // Vue « racine » reconstituée : les dossiers sont déduits des chemins
            // imbriqués renvoyés à plat par le serveur.
            val out = LinkedHashMap<String, CloudFile>()
            // For example, "a.txt", "docs/x.pdf" and "docs/y.pdf" give [a.txt, docs]. "docs"
            // becomes one directory entry, and LinkedHashMap keeps first-seen order.
            for (entry in entries) {
                if (entry.path.contains('/')) {
                    val dirName = entry.path.substringBefore('/')
                    // putIfAbsent keeps a single directory entry per top-level name, however many
                    // files sit under it.
                    out.putIfAbsent(dirName, CloudFile(dirName, dirName, 0, "", isDirectory = true))
                } else {
                    // A plain file is stored under its own name. A later entry with the same name
                    // replaces it in the same slot.
                    out[entry.path] = entry
                }
            }
            out.values.toList()
        } else {
            // Below the root, the entry whose path equals the requested folder itself is left out.
            entries.filter { it.path != path }
        }
    }

    /**
     * Fait décrire une image par l'outil `vision_analyze`.
     * [imageBase64] est l'image encodée en base64.
     */
    suspend fun visionAnalyze(imageBase64: String, question: String = ""): String {
        val args = buildJsonObject {
            put("image", imageBase64)
            // The question key is omitted entirely when blank, rather than being sent empty.
            if (question.isNotBlank()) put("question", question)
        }
        return callToolMcp("vision_analyze", args)
    }

    /** Pousse les lignes vers le journal web du compte (`web_log`). */
    suspend fun pousserJournal(entries: List<String>) {
        // An empty list returns before any token lookup or network call.
        if (entries.isEmpty()) return
        val args = buildJsonObject {
            // The account id is read from the login() callback at call time, so it follows current
            // settings.
            put("uid", login())
            put("entries", buildJsonArray { entries.forEach { add(it) } })
        }
        callToolMcp("web_log", args)
    }

    /** Recherche d'événements publics via l'outil `search_public_events`. */
    suspend fun searchPublicEvents(arguments: JsonObject): String =
        callToolMcp("search_public_events", arguments)

    /** Force la réémission du jeton ; échoue si aucun identifiant n'est renseigné. */
    suspend fun recheck() {
        // force = true bypasses both the in-memory and cached token. null only means the login or
        // password is blank; server refusals throw from ensureToken itself.
        if (ensureToken(force = true) == null) {
            throw CloudFilesException(MCP_LOGIN_REQUIRED)
        }
    }

    /** Contenu (lecture seule) du fichier cloud [path], limité à [maxBytes]. */
    suspend fun readFile(application: String, path: String, maxBytes: Int = 65_536): String {
        val args = buildJsonObject {
            put("application", application)
            put("path", path)
            // The limit is passed to the server as "max_bytes"; the returned text is not trimmed
            // here.
            put("max_bytes", maxBytes)
        }
        return callTool(application, "read_file", args)
    }

    // ─── transport ───────────────────────────────────────────────────────────

    /**
     * Appelle un outil MCP authentifié par jeton Bearer, sans nouvelle tentative
     * si le jeton est refusé.
     */
    private suspend fun callToolMcp(tool: String, arguments: JsonObject): String = withContext(Dispatchers.IO) {
        // A missing token, meaning blank credentials, is reported before any request is sent.
        val bearer = ensureToken(force = false)
            ?: throw CloudFilesException("Fichiers cloud : abonnement Nubelia Drive requis (nubelia.example)")
        val body = buildJsonObject {
            put("jsonrpc", "2.0")
            // The request id is fixed at 1 because each call sends exactly one request.
            put("id", 1)
            put("method", "tools/call")
            put("params", buildJsonObject {
                put("name", tool)
                put("arguments", arguments)
            })
        }.toString()
        val response = client.post(endpoint) {
            contentType(ContentType.Application.Json)
            header(HttpHeaders.Authorization, "Bearer $bearer")
            setBody(body)
        }
        val text = response.bodyAsText()
        // Unlike callTool, a 401 here only throws. The stored token is kept, so the next call
        // reuses it.
        if (response.status == HttpStatusCode.Unauthorized) {
            throw CloudFilesException("Jeton expiré : reconnecte-toi dans les Réglages")
        }
        if (!response.status.isSuccess()) {
            throw CloudFilesException("Serveur cloud indisponible (HTTP ${response.status.value})")
        }
        val envelope = parse(text) ?: throw CloudFilesException(MCP_UNREADABLE)
        // A JSON-RPC error object takes precedence, and its message becomes the exception text.
        envelope["error"]?.jsonObject?.get("message")?.jsonPrimitive?.contentOrNull
            ?.let { throw CloudFilesException(it) }
        val result = envelope["result"]?.jsonObject
        // contentOrNull yields "true" both for a JSON boolean true and for the string "true", so
        // either marks a tool error.
        val isError = result?.get("isError")?.jsonPrimitive?.contentOrNull == "true"
        val content = result?.get("content")?.jsonArray?.firstOrNull()?.jsonObject
        val out = content?.get("text")?.jsonPrimitive?.contentOrNull
            ?: throw CloudFilesException(MCP_EMPTY)
        // For a tool error, the returned text itself is the exception message.
        if (isError) throw CloudFilesException(out) else out
    }

    /**
     * Appelle un outil MCP ; si le jeton est refusé au premier essai, il est
     * réémis et l'appel est refait une fois.
     */
    private suspend fun callTool(application: String, tool: String, arguments: JsonObject): String =
        withContext(Dispatchers.IO) {
            // The do/while runs at most twice: retry can only be true while attempt is 1.
            var attempt = 0
            var response: HttpResponse
            var text: String
            do {
                attempt++
                val bearer = ensureToken(force = false)
                    ?: throw CloudFilesException(MCP_LOGIN_REQUIRED)
                val body = buildJsonObject {
                    put("jsonrpc", "2.0")
                    // The JSON-RPC id follows the attempt number, so it is 1 on the first request
                    // and 2 on the retry.
                    put("id", attempt)
                    put("method", "tools/call")
                    put("params", buildJsonObject {
                        put("name", tool)
                        put("arguments", arguments)
                    })
                }.toString()
                response = client.post(endpoint) {
                    contentType(ContentType.Application.Json)
                    header(HttpHeaders.Authorization, "Bearer $bearer")
                    setBody(body)
                }
                text = response.bodyAsText()
                // A 401 on the second attempt does not loop again. It falls through to the status
                // check and is reported as "HTTP 401".
                val retry = response.status == HttpStatusCode.Unauthorized && attempt == 1
                // Clearing both copies makes the next ensureToken(force = false) consult
                // cachedToken() again and, if that yields nothing, log in with the stored
                // credentials.
                if (retry) invalidateToken()
            } while (retry)
            if (!response.status.isSuccess()) throw CloudFilesException("Serveur cloud indisponible (HTTP ${response.status.value})")
            val envelope = parse(text) ?: throw CloudFilesException(MCP_UNREADABLE)
            envelope["error"]?.jsonObject?.get("message")?.jsonPrimitive?.contentOrNull
                ?.let { throw CloudFilesException(it) }
            val result = envelope["result"]?.jsonObject
            val isError = result?.get("isError")?.jsonPrimitive?.contentOrNull == "true"
            val content = result?.get("content")?.jsonArray?.firstOrNull()?.jsonObject
            val out = content?.get("text")?.jsonPrimitive?.contentOrNull
                ?: throw CloudFilesException(MCP_EMPTY)
            if (isError) throw CloudFilesException(out) else out
        }

    /** Jeton de session : réutilisé tant qu'il existe, réémis si [force]. */
    private suspend fun ensureToken(force: Boolean): String? = authMutex.withLock {
        // Without force, the persisted token is consulted only when memory holds none.
        if (!force && token == null) token = cachedToken()
        if (token != null && !force) return token
        // ifBlank with return exits ensureToken with null, and withLock still releases the mutex.
        val uid = login().ifBlank { return null }
        val pwd = password().ifBlank { return null }
        val response = client.post(authEndpoint) {
            contentType(ContentType.Application.FormUrlEncoded)
            // Both values are form-encoded, so a space in a password becomes "+" and "&" becomes
            // "%26".
            setBody("user_id=${encode(uid)}&password=${encode(pwd)}")
        }
        val data = parse(response.bodyAsText())
        // An "error" field in the reply is checked before the HTTP status, so its message wins
        // even on a non-2xx response.
        data?.get("error")?.jsonPrimitive?.contentOrNull?.let {
            saveToken(null)
            token = null
            throw CloudFilesException(it)
        }
        if (!response.status.isSuccess()) {
            saveToken(null)
            token = null
            throw CloudFilesException("Connexion au compte refusée (HTTP ${response.status.value})")
        }
        val issued = data?.get("token")?.jsonPrimitive?.contentOrNull
            ?.takeIf { it.startsWith("pa_") }
        if (issued == null) {
            saveToken(null)
            token = null
            throw CloudFilesException(MCP_AUTH_UNEXPECTED)
        }
        // The token is persisted and cached only after every check has passed.
        saveToken(issued)
        token = issued
        issued
    }

    /**
     * Clears memory and persisted storage together, so neither copy can revive the rejected token.
     */
    private fun invalidateToken() {
        token = null
        saveToken(null)
    }

    // ─── wire ────────────────────────────────────────────────────────────────

    private fun parse(text: String): JsonObject? =
        runCatching { Json.parseToJsonElement(text) as? JsonObject }.getOrNull()

    /**
     * Uses standard form encoding, matching the FormUrlEncoded content type of the login request.
     */
    private fun encode(value: String): String = URLEncoder.encode(value, "utf-8")

    /**
     * User-facing French error messages, shared by the transports and the login.
     */
    private companion object {
        const val MCP_LOGIN_REQUIRED =
            "Fichiers cloud : abonnement Nubelia Drive requis (nubelia.example) — renseigne ton identifiant Nubelia dans les Réglages"
        const val MCP_UNREADABLE = "Réponse du serveur illisible"
        const val MCP_EMPTY = "Réponse du serveur vide"
        const val MCP_AUTH_UNEXPECTED = "Réponse d'authentification inattendue"
    }
}
