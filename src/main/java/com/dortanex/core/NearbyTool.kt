/*
 * Implements an LLM tool that turns the device's current GPS position into either a place name or
 * a ranked list of nearby places, and returns plain-text instructions for the model to read.
 * execute reads the position supplier first, then the "quoi" argument: a blank value goes to
 * reverseGeocode and any other value goes to searchNearby. Non-empty search results go to the
 * optional onResults callback before they are formatted. Both network helpers switch to
 * Dispatchers.IO, send the same User-Agent header and parse responses with LlmJson.instance.
 */
package com.dortanex.core

import io.ktor.client.HttpClient
import io.ktor.client.request.header
import io.ktor.client.request.prepareGet
import io.ktor.client.statement.bodyAsText
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

/**
 * Outil « autour de moi » : position de l'utilisateur et lieux proches
 * correspondant à son besoin, dans un rayon de [RAYON_KM], avec la distance
 * calculée depuis la position courante et un lien de navigation `geo:`.
 *
 * - Sans paramètre : répond à « où suis-je ? ».
 * - Avec `quoi` : cherche les 4 lieux les plus proches dans [RAYON_KM].
 * - Géocodage inversé via Nominatim, recherche via Photon (OpenStreetMap).
 */
class NearbyTool(
    private val client: HttpClient,
    /** Position GPS courante (lat, lon) ou null si indisponible. */
    private val position: () -> Pair<Double, Double>?,
    /** Appelé après une recherche non vide, avec le besoin et les lieux trouvés. */
    private val onResults: ((quoi: String, lieux: List<NearbyPlace>) -> Unit)? = null,
) : LlmTool {

    override val spec = LlmToolSpec(
        name = TOOL_NAME,
        description =
            "Position de l'utilisateur et recherche autour de lui. Sans paramètre : " +
                "répond à « où suis-je ? ». Avec le paramètre quoi : les 4 lieux " +
                "les plus proches correspondant (ex. station service, borne de recharge, " +
                "pharmacie, restaurant, parking, supermarché) avec leur distance " +
                "et un lien de navigation geo: qui s'ouvre dans Google Maps, " +
                "Waze ou toute autre application de navigation.",
        parameters = buildJsonObject {
            put("type", "object")
            // The schema lists "quoi" but no "required" array, so the model may call the tool with
            // an empty object.
            putJsonObject("properties") {
                putJsonObject("quoi") {
                    put("type", "string")
                    put(
                        "description",
                        "Type de lieu à chercher autour de l'utilisateur (facultatif)",
                    )
                }
            }
        },
    )

    override suspend fun execute(argumentsJson: String): String {
        // The supplier is called on every execution. A null position returns guidance text instead
        // of throwing, so the model can explain the permission to the user.
        val pos = position()
            ?: return "Position indisponible : la localisation n'est pas autorisée. " +
                "L'utilisateur vient de recevoir la demande d'autorisation ; " +
                "explique-lui d'accepter la localisation, ou dis que la " +
                "localisation doit être activée dans les réglages Android."
        val (lat, lon) = pos
        // extractQuoi never throws. Malformed arguments yield "", which routes to the
        // reverse-geocoding branch.
        val quoi = extractQuoi(argumentsJson)

        // Any reverse-geocoding failure is turned into a null place, so coordinates are still
        // returned. CancellationException is rethrown so coroutine cancellation still propagates.
        if (quoi.isBlank()) {
            // « Où suis-je ? » : géocodage inversé.
            val lieu = try { reverseGeocode(lat, lon) } catch (e: CancellationException) { throw e } catch (_: Exception) { null }
            return buildString {
                append("L'utilisateur se trouve aux coordonnées ")
                // The format uses the default locale, so 48.85661 prints as "48.8566" or "48,8566"
                // depending on the device settings.
                append("%.4f".format(lat)).append(", ").append("%.4f".format(lon))
                lieu?.let { append(", à ").append(it) }
                append(". Annonce-lui où il est, en français.")
            }
        }

        // « Autour de moi » : recherche rayonnée autour de la position.
        val lieux = try {
            // Any exception, including the "HTTP <code>" error from searchNearby, becomes a
            // failure message. "erreur réseau" is used only when the exception has no message.
            searchNearby(quoi, lat, lon)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            return "La recherche autour de l'utilisateur a échoué : " + (e.message ?: "erreur réseau")
        }
        // An empty list means either that nothing matched or that every candidate lay beyond
        // RAYON_KM.
        if (lieux.isEmpty()) {
            return "Aucun lieu « $quoi » trouvé autour de l'utilisateur (rayon " +
                "${RAYON_KM} km)."
        }
        // Résultats non vides : notifie l'appelant.
        onResults?.invoke(quoi, lieux)

        // Entries are numbered from 1 in ascending distance order, and distances are shown with
        // one decimal, for example 2.36 as "2.4".
        return buildString {
            append("Lieux « $quoi » autour de l'utilisateur, du plus proche ")
            append("au plus lointain :")
            append('\n')
            lieux.forEachIndexed { i, p ->
                append("${i + 1}. ").append(p.nom).append(" à ")
                    .append("%.1f".format(p.distanceKm)).append(" km")
                // A place with neither street nor city gets no parenthesised address.
                if (p.adresse.isNotBlank()) append(" (").append(p.adresse).append(')')
                append('\n')
                append("Navigation : ").append(p.geoUri)
                append('\n')
            }
            append("Présente ces lieux brièvement. Les liens geo: s'ouvrent dans ")
            append("n'importe quelle application de navigation (Google Maps, Waze…) : ")
            append("propose à l'utilisateur de choisir où aller.")
        }
    }

    /** Lat/lon → « Ville (code postal) » via Nominatim, ou null. */
    private suspend fun reverseGeocode(lat: Double, lon: Double): String? =
        withContext(Dispatchers.IO) {
            // prepareGet(...).execute() gives a response whose body is read inside the call. zoom
            // 14 asks for town-level detail, and the answer language is French.
            val response = client.prepareGet("https://nominatim.openstreetmap.org/reverse") {
                url {
                    parameters.append("format", "json")
                    parameters.append("lat", lat.toString())
                    parameters.append("lon", lon.toString())
                    parameters.append("zoom", "14")
                    parameters.append("accept-language", "fr")
                }
                header("User-Agent", "ProappliTalk/1.0 (Android)")
            }.execute()
            // A non-success status yields null rather than an exception, unlike searchNearby,
            // which throws.
            if (!response.status.isSuccess()) return@withContext null
            val addr = LlmJson.instance.parseToJsonElement(response.bodyAsText())
                .jsonObject["address"]?.jsonObject ?: return@withContext null
            // The first present field wins, in the order city, town, village, suburb.
            val ville = addr["city"]?.jsonPrimitive?.contentOrNull
                ?: addr["town"]?.jsonPrimitive?.contentOrNull
                ?: addr["village"]?.jsonPrimitive?.contentOrNull
                ?: addr["suburb"]?.jsonPrimitive?.contentOrNull
            val cp = addr["postcode"]?.jsonPrimitive?.contentOrNull
            // For city "Lyon" and postcode "69001" this returns "Lyon (69001)". A postcode with no
            // town name gives null.
            if (ville != null && cp != null) "$ville ($cp)" else ville
        }

    /**
     * Cherche des lieux nommés correspondant à [quoi] (Photon, plusieurs
     * candidats), filtre à [RAYON_KM] de la position, calcule la
     * vraie distance, tri par proximité. Retourne les 4 plus proches ;
     * la liste vide si rien dans le rayon.
     */
    private suspend fun searchNearby(quoi: String, lat: Double, lon: Double): List<NearbyPlace> =
        withContext(Dispatchers.IO) {
            // Up to 20 candidates are requested, with the user's coordinates sent as lat/lon. The
            // radius limit is applied locally afterwards.
            val response = client.prepareGet("https://photon.komoot.io/api/") {
                url {
                    parameters.append("q", quoi)
                    parameters.append("lat", lat.toString())
                    parameters.append("lon", lon.toString())
                    parameters.append("limit", "20")
                    parameters.append("lang", "fr")
                }
                header("User-Agent", "ProappliTalk/1.0 (Android)")
            }.execute()
            // error throws IllegalStateException with a message such as "HTTP 503", which execute
            // turns into text.
            if (!response.status.isSuccess()) error("HTTP ${response.status.value}")
            val features = LlmJson.instance.parseToJsonElement(response.bodyAsText())
                .jsonObject["features"]?.jsonArray ?: return@withContext emptyList()
            // Each feature is mapped to a place, then kept only within RAYON_KM (inclusive),
            // sorted nearest-first and cut to 4. Distances are measured from the user's position.
            features.mapNotNull { f ->
                val o = f.jsonObject
                // GeoJSON coordinates are ordered [longitude, latitude], hence index 0 for lon.
                // Features with missing or non-numeric coordinates are dropped.
                val coords = o["geometry"]?.jsonObject?.get("coordinates")?.jsonArray
                    ?: return@mapNotNull null
                val plon = coords.getOrNull(0)?.jsonPrimitive?.doubleOrNull ?: return@mapNotNull null
                val plat = coords.getOrNull(1)?.jsonPrimitive?.doubleOrNull ?: return@mapNotNull null
                val prop = o["properties"]?.jsonObject
                // An unnamed feature takes the search term with its first letter capitalised, for
                // example "pharmacie" becomes "Pharmacie".
                val nom = prop?.get("name")?.jsonPrimitive?.contentOrNull
                    ?: quoi.replaceFirstChar { it.uppercase() }
                val rue = prop?.get("street")?.jsonPrimitive?.contentOrNull.orEmpty()
                // The fallback order is city, county, then state, then an empty string.
                val ville = prop?.get("city")?.jsonPrimitive?.contentOrNull
                    ?: prop?.get("county")?.jsonPrimitive?.contentOrNull
                    ?: prop?.get("state")?.jsonPrimitive?.contentOrNull.orEmpty()
                // Blank parts are skipped: "Rue X" and "Lyon" give "Rue X, Lyon", only "Lyon"
                // gives "Lyon", and neither gives "".
                val adresse = listOf(rue, ville).filter { it.isNotBlank() }.joinToString(", ")
                NearbyPlace(
                    nom = nom,
                    adresse = adresse,
                    distanceKm = distanceKm(lat, lon, plat, plon),
                    latitude = plat,
                    longitude = plon,
                )
            }
                .filter { it.distanceKm <= RAYON_KM }
                .sortedBy { it.distanceKm }
                .take(4)
        }

    /** Paramètre « quoi » des arguments JSON, ou chaîne vide si absent ou illisible. */
    private fun extractQuoi(argumentsJson: String): String {
        // Invalid JSON, or JSON that is not an object, is caught here and yields "".
        val obj = runCatching { LlmJson.instance.parseToJsonElement(argumentsJson).jsonObject }.getOrNull()
            ?: return ""
        // A JSON null or an absent key yields "". Trimming makes a whitespace-only value count as
        // blank.
        return obj["quoi"]?.jsonPrimitive?.contentOrNull.orEmpty().trim()
    }

    companion object {
        /**
         * The companion holds the tool name, the search radius and a distance helper used both by
         * searchNearby and by code outside the class.
         */
        const val TOOL_NAME = "autour_de_moi"
        /** Rayon de recherche en km : on ne propose que ce qui est vraiment « autour ». */
        private const val RAYON_KM = 15.0

        /** Distance en km entre deux coordonnées (formule de Haversine). */
        fun distanceKm(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
            // The mean Earth radius is in kilometres, so the result is in kilometres.
            val r = 6371.0
            val dLat = Math.toRadians(lat2 - lat1)
            val dLon = Math.toRadians(lon2 - lon1)
            val a = sin(dLat / 2) * sin(dLat / 2) +
                cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) *
                sin(dLon / 2) * sin(dLon / 2)
            // For two points one degree of latitude apart on the same meridian, dLat is about
            // 0.017453 rad, a is about 7.615e-5, and the result is about 111.2 km.
            return r * 2.0 * atan2(sqrt(a), sqrt(1 - a))
        }
    }
}
