/*
 * Lets a language model start or stop internet radio. execute reads the action and genre from the
 * call's JSON arguments, then either calls onStop or picks a genre from the ones currently
 * checked. play then queries the Radio Browser search endpoint and passes the stations it finds to
 * onPlay. Every outcome except coroutine cancellation, failures included, comes back as a French
 * instruction string for the model rather than an exception. The checked genres are read again on
 * each call, so a settings change applies on the next call without rebuilding the tool.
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
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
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
 * Outil `musique` : joue une webradio d'un genre choisi parmi ceux cochés dans les
 * Réglages (rubrique Musiques), via l'API Radio Browser. S'il n'y a qu'un seul genre
 * coché et qu'aucun genre n'est demandé, la lecture part « sans demander ».
 *
 * L'outil ne joue rien lui-même : il transmet à [onPlay] le genre et la liste triée
 * des stations trouvées.
 */
class MusicTool(
    private val client: HttpClient,
    /** Genres cochés actuellement dans les Réglages (lus au moment de l'exécution). */
    private val checkedGenres: () -> List<String>,
    /** Listener de lecture : reçoit le genre et les stations. */
    private val onPlay: (String, List<MusicStation>) -> Unit,
    /** Listener d'arrêt de la musique. */
    private val onStop: () -> Unit,
) : LlmTool {

    /**
     * Spec exposed to the model: the tool name, a French description telling it to ask for a genre
     * when several are configured, and a JSON Schema for the arguments.
     */
    override val spec: LlmToolSpec = LlmToolSpec(
        TOOL_NAME,
        "Joue de la musique : une webradio du genre demandé, choisie parmi les genres " +
            "préférés de l'utilisateur (Réglages → Musiques). Si l'utilisateur ne précise " +
            "pas de genre et que plusieurs sont configurés, demande-lui d'abord lequel il " +
            "veut écouter.",
        buildJsonObject {
            put("type", "object")
            putJsonObject("properties") {
                putJsonObject("genre") {
                    put("type", "string")
                    put("description", "Genre musical à jouer, en minuscules (ex. pop, rock, jazz, 80s)")
                }
                putJsonObject("action") {
                    put("type", "string")
                    // Only these two values are offered, but extractAction treats anything other
                    // than an exact ACTION_STOP as play.
                    putJsonArray("enum") {
                        add("jouer")
                        add("arreter")
                    }
                    put("description", "jouer (défaut) ou arreter la musique")
                }
            }
        },
    )

    /**
     * Stop is checked first, so it works even when no genre is checked. Otherwise empty settings
     * yield a hint. A missing genre plays the only checked one or asks the user to choose among
     * several. An explicit genre is played as given.
     */
    override suspend fun execute(argumentsJson: String): String {
        if (extractAction(argumentsJson) == ACTION_STOP) {
            onStop()
            return "La musique est arrêtée. Confirme-le brièvement à l'utilisateur."
        }
        // Evaluated only after the stop branch, so stopping never reads the settings.
        val genres = checkedGenres()
        if (genres.isEmpty()) {
            return "Aucun genre musical n'est coché dans les Réglages (rubrique Musiques). " +
                "Dis-le à l'utilisateur : il peut y cocher ses genres préférés (pop, rock, " +
                "jazz, 80s, etc.)."
        }
        val requested = extractGenre(argumentsJson)
        if (requested.isNullOrBlank()) {
            // With ["jazz"] checked and no genre requested, "jazz" plays at once; with ["pop",
            // "rock"], the model gets "pop, rock" and is told to ask first.
            if (genres.size == 1) {
                return play(genres.first())
            }
            return "L'utilisateur a plusieurs genres musicaux configurés : " +
                genres.joinToString(", ") +
                ". Demande-lui lequel il veut écouter avant de lancer la musique."
        }
        // Le modèle a désigné un genre explicitement : on ne revérifie pas la liste
        // des Réglages.
        val genre = requested.lowercase(Locale.ROOT).trim()
        // For example " Jazz " is trimmed by extractGenre to "Jazz" and lowercased here to "jazz",
        // which is also the tag sent to the search.
        return play(genre)
    }

    /**
     * Returns the message for the model; onPlay is called only when at least one station was
     * found.
     */
    private suspend fun play(genre: String): String {
        val stations = try {
            search(genre)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Any other failure, including the HTTP status check in search and JSON parsing
            // errors, becomes a message quoting the exception text.
            return "La recherche de webradios a échoué : ${e.message ?: "erreur réseau"}"
        }
        if (stations.isEmpty()) {
            return "Aucune webradio trouvée pour le genre « $genre »."
        }
        onPlay(genre, stations)
        // The announced station is the first element of the same list handed to onPlay.
        val top = stations.first()
        return "Webradio lancée : « ${top.name} » (genre $genre). Annonce brièvement le nom " +
            "de la station et le genre à l'utilisateur."
    }

    /** Stations du genre trouvées sur Radio Browser (au plus 8). */
    private suspend fun search(genre: String): List<MusicStation> = withContext(Dispatchers.IO) {
        // Runs on the IO dispatcher. The query asks for up to 12 non-broken stations tagged with
        // the genre, ordered by votes in reverse, and take keeps at most 8 of those that pass the
        // filter.
        val response = client.get("https://de1.api.radio-browser.info/json/stations/search") {
            url {
                parameters.append("limit", "12")
                parameters.append("tagList", genre)
                parameters.append("hidebroken", "true")
                parameters.append("order", "votes")
                parameters.append("reverse", "true")
            }
            header(HttpHeaders.UserAgent, "SampleRadioClient/1.0 (Android)")
        }
        // A non-2xx status throws IllegalStateException with text such as "HTTP 503", which play
        // turns into its failure message.
        check(response.status.isSuccess()) { "HTTP ${response.status.value}" }
        // Expects a top-level JSON array of objects; any other shape throws and is reported by
        // play.
        LlmJson.instance.parseToJsonElement(response.bodyAsText()).jsonArray.mapNotNull { element ->
            val station = element.jsonObject
            // Missing or null fields become empty strings, so such entries are dropped by the
            // filter below rather than throwing.
            val streamUrl = station["url_resolved"]?.jsonPrimitive?.contentOrNull.orEmpty()
            val name = station["name"]?.jsonPrimitive?.contentOrNull.orEmpty()
            val votes = station["votes"]?.jsonPrimitive?.intOrNull ?: 0
            // Flux https exigé.
            if (name.isBlank() || !streamUrl.startsWith("https://")) return@mapNotNull null
            // Each station carries the requested genre, not the tags from the response.
            MusicStation(name.trim(), streamUrl, genre)
        }
            .sortedByDescending { it.name.length > 0 }
            .take(8)
    }

    /**
     * Returns null when the arguments are not a JSON object or the genre is absent, null or blank;
     * otherwise the trimmed value.
     */
    private fun extractGenre(argumentsJson: String): String? {
        val root = runCatching {
            LlmJson.instance.parseToJsonElement(argumentsJson).jsonObject
        }.getOrNull() ?: return null
        return root["genre"]?.jsonPrimitive?.contentOrNull?.takeIf { it.isNotBlank() }?.trim()
    }

    /**
     * Falls back to ACTION_PLAY on unparsable arguments or a missing action, so bare {} arguments
     * play music.
     */
    private fun extractAction(argumentsJson: String): String {
        val root = runCatching {
            LlmJson.instance.parseToJsonElement(argumentsJson).jsonObject
        }.getOrNull() ?: return ACTION_PLAY
        return root["action"]?.jsonPrimitive?.contentOrNull ?: ACTION_PLAY
    }

    companion object {
        const val TOOL_NAME = "musique"

        private const val ACTION_PLAY = "jouer"
        private const val ACTION_STOP = "arreter"

        /** Catalogue des genres musicaux proposés. */
        val GENRES = listOf(
            "pop", "rock", "jazz", "80s", "dance", "classical", "electronic", "hiphop",
            "news", "oldies", "90s", "country", "metal", "reggae", "70s", "house",
            "latin", "chillout", "ambient", "blues",
        )
    }
}
