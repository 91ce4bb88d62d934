/*
 * Answers the `meteo` tool call. execute reads the city and day count from the call's JSON
 * arguments, falls back to the configured default city, geocodes the city, then fetches hourly
 * forecasts and folds them into labelled periods. geocode and hourlyForecast both run on
 * Dispatchers.IO and throw on HTTP or format errors. execute turns those failures, an unknown city
 * or an empty forecast into a French sentence returned to the model instead of throwing. A
 * successful result is one line per period, followed by an instruction to the model.
 */
package com.dortanex.core

import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.statement.bodyAsText
import io.ktor.http.isSuccess
import java.time.LocalDate
import java.util.concurrent.CancellationException
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

/**
 * Outil exposé au LLM : la fonction `meteo` interroge Open-Meteo et
 * renvoie un résumé texte des prévisions que le modèle reformule.
 *
 * Si aucune ville n'est précisée et qu'aucune ville par défaut n'est
 * configurée, l'outil renvoie un message explicite au modèle plutôt
 * qu'une réponse météo.
 */
class MeteoTool(
    private val client: HttpClient,
    private val defaultCity: () -> String?,
) : LlmTool {

    /**
     * Declares the tool name, the description that tells the model when to call it, and a JSON
     * Schema for the arguments.
     */
    override val spec = LlmToolSpec(
        name = TOOL_NAME,
        description =
            "Météo réelle et prévisions pour une ville. À utiliser dès que la question porte sur la " +
                "météo, le temps qu'il fait ou qu'il fera, les températures, la pluie ou le vent.",
        parameters = buildJsonObject {
            // Neither property is listed as required, so an empty object is valid; execute then
            // uses the default city and one day.
            put("type", "object")
            putJsonObject("properties") {
                putJsonObject("ville") {
                    put("type", "string")
                    put("description", "Nom de la ville (facultatif si l'utilisateur a une ville par défaut)")
                }
                putJsonObject("jours") {
                    put("type", "integer")
                    put("description", "Nombre de jours de prévision, de 1 à 7 (défaut 1)")
                }
            }
        },
    )

    override suspend fun execute(argumentsJson: String): String {
        // defaultCity is read on each call, and a blank default counts as none, so the early
        // return gives the model a message rather than an exception.
        val ville = extractVille(argumentsJson)
            ?: defaultCity()?.takeIf { it.isNotBlank() }
            ?: return "Aucune ville précisée et aucune ville par défaut configurée dans les Réglages."
        // Out-of-range counts are clamped rather than rejected: 0 becomes 1 and 10 becomes 7.
        val jours = extractJours(argumentsJson).coerceIn(1, 7)

        val geo = try {
            geocode(ville)
        } catch (ce: CancellationException) {
            // Cancellation is rethrown so the coroutine stops; every other exception becomes a
            // message for the model.
            throw ce
        } catch (t: Exception) {
            // For example, a non-2xx geocoding reply reaches this line as "HTTP 503", because
            // geocode throws it through error().
            return "La recherche de la ville a échoué : ${t.message ?: "erreur réseau"}"
        } ?: return "Ville introuvable : $ville."

        val heures = try {
            hourlyForecast(geo.latitude, geo.longitude, jours)
        } catch (ce: CancellationException) {
            throw ce
        } catch (t: Exception) {
            return "La récupération de la météo a échoué : ${t.message ?: "erreur réseau"}"
        }
        if (heures.isEmpty()) return "Aucune prévision disponible pour $ville."

        // Period lines are joined with '\n' and have no trailing newline, so the instruction below
        // follows the last period's full stop on the same line.
        return buildString {
            append("Prévisions météo pour ${geo.displayName} (l'heure locale actuelle y figure) :")
            append('\n')
            heures.forEachIndexed { index, h ->
                append("${h.label} (${h.horodatage}) : ${h.temperature}°C, ${h.temps}")
                // Rain is shown only when the window's sum is above zero, and wind only when its
                // hourly maximum exceeds 30 km/h.
                if (h.pluie > 0.0) append(", pluie ${h.pluie} mm")
                if (h.vent > 30) append(", vent ${h.vent} km/h")
                append('.')
                if (index < heures.lastIndex) append('\n')
            }
            // Consigne au modèle : ne parler que des périodes à venir.
            append(" N'utilise QUE ces périodes à venir : ne parle JAMAIS de la météo")
            append(" du matin si nous sommes déjà l'après-midi ou le soir. Réponds en")
            append(" français, naturellement, avec des conseils utiles (vêtements,")
            append(" parapluie) si pertinents.")
        }
    }

    /**
     * Coordinates plus a display name in the form "name, region (country)"; the region is omitted
     * when it is blank or repeats the name.
     */
    private data class GeoPoint(
        val latitude: Double,
        val longitude: Double,
        val displayName: String,
    )

    /**
     * One labelled window: horodatage is the "HH:MM" part of the window's first hour, temperature
     * is the rounded mean, temps is text for the highest weather code, pluie is the summed
     * precipitation and vent is the rounded peak wind.
     */
    private data class Hour(
        val label: String,
        val horodatage: String,
        val temperature: Int,
        val temps: String,
        val pluie: Double,
        val vent: Int,
    )

    private suspend fun geocode(ville: String): GeoPoint? = withContext(Dispatchers.IO) {
        val response = client.get("https://geocoding-api.open-meteo.com/v1/search") {
            url {
                parameters.append("name", ville)
                parameters.append("count", "8")
                parameters.append("language", "fr")
                parameters.append("format", "json")
            }
        }
        /**
         * error() throws IllegalStateException, which execute reports as the lookup failure.
         */
        if (!response.status.isSuccess()) error("HTTP ${response.status.value}")
        val root = LlmJson.instance.parseToJsonElement(response.bodyAsText()).jsonObject
        /**
         * A reply with no "results" array, or an empty one, yields null, which execute reports as
         * an unknown city.
         */
        val results = root["results"]?.jsonArray ?: return@withContext null
        if (results.isEmpty()) return@withContext null

        // On préfère un résultat situé en France, sinon le premier.
        val objets = results.map { it.jsonObject }
        /**
         * Among up to eight matches, the first one whose country is exactly "France" wins; if none
         * matches, the first match is used.
         */
        val premier = objets.firstOrNull { it["country"]?.jsonPrimitive?.contentOrNull == "France" }
            ?: results.first().jsonObject
        GeoPoint(
            latitude = premier["latitude"]?.jsonPrimitive?.doubleOrNull ?: 0.0,
            longitude = premier["longitude"]?.jsonPrimitive?.doubleOrNull ?: 0.0,
            displayName = buildString {
                val nom = premier["name"]?.jsonPrimitive?.contentOrNull ?: ville
                append(nom)
                val admin = premier["admin1"]?.jsonPrimitive?.contentOrNull
                if (!admin.isNullOrBlank() && admin != nom) {
                    append(", $admin")
                }
                val pays = premier["country"]?.jsonPrimitive?.contentOrNull
                if (!pays.isNullOrBlank()) append(" ($pays)")
            },
        )
    }

    /**
     * Prévision horaire regroupée en périodes libellées, comptées à partir
     * de minuit, heure locale de la ville ; seules les heures à venir comptent.
     */
    private suspend fun hourlyForecast(latitude: Double, longitude: Double, jours: Int): List<Hour> = withContext(Dispatchers.IO) {
        // Returns an empty list when no window overlaps the fetched hours, and execute treats that
        // as no forecast.
        val response = client.get("https://api.open-meteo.com/v1/forecast") {
            url {
                parameters.append("latitude", latitude.toString())
                parameters.append("longitude", longitude.toString())
                parameters.append(
                    "hourly",
                    "temperature_2m,weather_code,precipitation,wind_speed_10m",
                )
                // With timezone=auto, the times come back in the city's local time, and
                // utc_offset_seconds gives that offset.
                parameters.append("timezone", "auto")
                // At least two days, for today's and tomorrow's windows (the farthest reaching 47
                // hours past local midnight); each further day asked adds one window.
                parameters.append("forecast_days", jours.coerceAtLeast(2).toString())
            }
        }
        if (!response.status.isSuccess()) error("HTTP ${response.status.value}")
        val root = LlmJson.instance.parseToJsonElement(response.bodyAsText()).jsonObject
        // The time, temperature and code arrays are required, and a missing one throws; rain and
        // wind are optional and default to 0 below.
        val hourly = root["hourly"]?.jsonObject ?: error("prévisions absentes")
        val times = hourly["time"]?.jsonArray ?: error("heures absentes")
        val temps = hourly["temperature_2m"]?.jsonArray ?: error("températures absentes")
        val codes = hourly["weather_code"]?.jsonArray ?: error("codes absents")
        val rains = hourly["precipitation"]?.jsonArray
        val winds = hourly["wind_speed_10m"]?.jsonArray

        val offsetSeconds = root["utc_offset_seconds"]?.jsonPrimitive?.doubleOrNull ?: 0.0
        // Adding the offset to UTC seconds puts the current instant in the same local frame that
        // epochDe uses for the API timestamps, so the two can be compared directly.
        val nowLocal = System.currentTimeMillis() / 1000 + offsetSeconds.toLong()

        // Jalons en heures à partir de minuit, heure locale (début inclus,
        // fin exclue), avec le libellé de chaque période.
        val minuit = nowLocal - nowLocal % 86_400L
        // minuit is the start of the local day and heureCourante is the current hour truncated; at
        // 14:20 local, heureCourante is 14:00.
        val heureCourante = nowLocal - nowLocal % 3600
        // Each Triple holds a start hour, an exclusive end hour (both counted from today's local
        // midnight) and a label. For jours=4, two extra windows are added: 54–71 for day 2 and
        // 78–95 for day 3. jours=1 and jours=2 give the same windows.
        val jalons = listOf(
            Triple(6, 11, "ce matin"),
            Triple(12, 14, "cet après-midi"),
            Triple(15, 18, "cet après-midi"),
            Triple(19, 23, "ce soir"),
            Triple(30, 35, "demain matin"),
            Triple(36, 38, "demain après-midi"),
            Triple(39, 42, "demain après-midi"),
            Triple(43, 47, "demain soir"),
        ) + (2 until jours).map { jour -> Triple(jour * 24 + 6, jour * 24 + 23, "dans $jour jours") }
        // Trace at 14:20: the 6–11 window ends before 14:00 and is dropped; 12–14 starts at 14:00
        // and ends at 14:00, so it is empty; 15–18 keeps hours 15, 16 and 17. Temperatures of
        // 15.2, 16.8 and 17.0 average 16.33, which rounds to 16.
        val hours = jalons.mapNotNull { (debut, fin, label) ->
            // A window already under way starts at the current hour; one already over matches no
            // hour and is dropped below.
            val debutEpoch = maxOf(minuit + debut * 3600L, heureCourante)
            val finEpoch = minuit + fin * 3600L
            val indices = times.indices.filter { i ->
                val iso = times[i].jsonPrimitive.contentOrNull ?: return@filter false
                // A malformed timestamp yields -1, which lies before every window start and so is
                // never counted.
                epochDe(iso) in debutEpoch until finEpoch
            }
            // A window past the fetched days matches no hour and is dropped, so the list can be
            // shorter than the windows.
            if (indices.isEmpty()) null
            else Hour(
                label = label,
                horodatage = times[indices.first()].jsonPrimitive.contentOrNull?.substringAfter('T') ?: "",
                temperature = indices.mapNotNull { temps[it].jsonPrimitive.doubleOrNull }.average().roundToInt(),
                temps = weatherText(indices.mapNotNull { codes[it].jsonPrimitive.intOrNull }.maxOrNull() ?: 0),
                // The hourly values have one decimal; so has their sum, without the doubles' rounding noise.
                pluie = rains?.let { r -> (indices.mapNotNull { r[it].jsonPrimitive.doubleOrNull }.sum() * 10).roundToInt() / 10.0 } ?: 0.0,
                vent = winds?.let { w -> indices.mapNotNull { w[it].jsonPrimitive.doubleOrNull }.maxOrNull()?.roundToInt() } ?: 0,
            )
        }
        hours.filter { it.label.isNotBlank() }
    }

    // Horodatage « AAAA-MM-JJTHH:MM » → secondes, -1 si malformé.
    private fun epochDe(horodatage: String): Long = runCatching {
        // The local timestamp is read as if it were UTC. This gives seconds in the same shifted
        // frame as nowLocal; "T07:30" contributes 7×3600 + 30×60 = 27000 seconds on top of its
        // day.
        val date = horodatage.substringBefore('T')
            .split("-").map { it.toLong() }
        // A timestamp with no 'T' is taken as midnight of its date.
        val temps = horodatage.substringAfter('T', "00:00")
            .split(":").map { it.toLong() }
        // LocalDate.of throws on an impossible date, such as month 13, and runCatching turns that
        // into -1.
        LocalDate.of(date[0].toInt(), date[1].toInt(), date[2].toInt())
            .toEpochDay() * 86400L + temps[0] * 3600L + temps[1] * 60L
    }.getOrDefault(-1L)

    private fun extractVille(argumentsJson: String): String? {
        val root = runCatching { LlmJson.instance.parseToJsonElement(argumentsJson).jsonObject }.getOrNull()
            ?: return null
        // Unparsable JSON, a missing key, JSON null or a blank value all give null, so execute
        // falls back to the default city.
        return root["ville"]?.jsonPrimitive?.contentOrNull?.takeIf { it.isNotBlank() }?.trim()
    }

    /**
     * If the value is missing or not an integer, the count defaults to 1; execute then clamps the
     * result to 1–7.
     */
    private fun extractJours(argumentsJson: String): Int =
        runCatching { LlmJson.instance.parseToJsonElement(argumentsJson).jsonObject }.getOrNull()
            ?.get("jours")?.jsonPrimitive?.intOrNull ?: 1

    companion object {
        const val TOOL_NAME = "meteo"

        // Codes météo WMO → description en français.
        fun weatherText(code: Int): String = when (code) {
            // Each window passes its highest code here, so a window with codes 1, 3 and 61 reads
            // "pluie". A code not listed, such as 4, reads "temps variable".
            0 -> "ciel dégagé"
            1, 2 -> "peu nuageux"
            3 -> "couvert"
            45, 48 -> "brouillard"
            51, 53, 55 -> "bruine"
            61, 63, 65 -> "pluie"
            66, 67 -> "pluie verglaçante"
            71, 73, 75, 77 -> "neige"
            80, 81, 82 -> "averses"
            85, 86 -> "averses de neige"
            95, 96, 99 -> "orage"
            else -> "temps variable"
        }
    }
}
