/*
 * Exposes an LLM tool that turns the model's JSON arguments into a request object for a remote
 * event search, then wraps the returned text with instructions for presenting it aloud. The spec
 * declares the argument keys the model fills in (ville, quand, types, query, gratuit, rayon_km),
 * and execute reads those same keys and renames them into request keys (city, when, type, query,
 * free_only, radius_km). The injected search function and position provider are the only outside
 * state. The position provider is consulted only when no city is given. Errors come back to the
 * model as French text, except cancellation, which is rethrown.
 */
package com.dortanex.core

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import java.util.concurrent.CancellationException

/**
 * Outil « sorties » : propose des idées de sorties (concerts, expositions,
 * ateliers, cinéma…) dans une ville, autour de l'utilisateur, aujourd'hui,
 * le week-end ou à une date, à partir des données OpenAgenda / Open Data.
 */
class SortiesTool(
    /** Recherche distante (null sans compte Cloud). */
    private val search: (suspend (JsonObject) -> String)?,
    /** Position (lat, lon) du téléphone — null si refusée/indisponible. */
    private val position: () -> Pair<Double, Double>?,
) : LlmTool {

    /**
     * No property is marked required, so an empty argument object is valid; the enum values for
     * types are not checked in execute, which forwards the array elements unchanged.
     */
    override val spec = LlmToolSpec(
        name = TOOL_NAME,
        description = "Sorties et tourisme : événements publics (concerts, spectacles, expositions, " +
            "ateliers, visites, balades, cinéma, sport, sorties en famille, festivals, marchés…) " +
            "autour de l'utilisateur ou d'une ville. " +
            "Sans ville, la position du téléphone est utilisée. " +
            "Pour « que faire aujourd'hui / ce week-end près de chez moi ? » : appelle sans query " +
            "(idées variées par jour). " +
            "Données OpenAgenda / Open Data Île-de-France (et Allez on sort ! pour Lyon, Marseille, " +
            "Toulouse, Nice, Nantes, Strasbourg, Montpellier, Bordeaux, Lille, Rennes, Toulon).",
        parameters = buildJsonObject {
            put("type", "object")
            putJsonObject("properties") {
                putJsonObject("ville") {
                    put("type", "string")
                    put("description", "Ville ou code postal (facultatif : sinon position du téléphone)")
                }
                putJsonObject("quand") {
                    put("type", "string")
                    put("description", "today | tomorrow | weekend | AAAA-MM-JJ (défaut : 7 prochains jours)")
                }
                putJsonObject("types") {
                    put("type", "array")
                    putJsonObject("items") {
                        put("type", "string")
                        putJsonArray("enum") {
                            listOf(
                                "concert", "spectacle", "exposition", "atelier", "visite",
                                "conference", "cinema", "sport", "jeunepublic", "festival",
                                "nature", "numerique", "solidarite",
                            ).forEach { add(JsonPrimitive(it)) }
                        }
                    }
                    put(
                        "description",
                        "Types d'événements (facultatif). jeunepublic = enfants/famille, visite = visites/balades/patrimoine",
                    )
                }
                putJsonObject("query") {
                    put("type", "string")
                    put("description", "Mots libres (ex. jazz, marché de Noël, théâtre enfants)")
                }
                putJsonObject("gratuit") {
                    put("type", "boolean")
                    put("description", "Seulement les sorties gratuites")
                }
                putJsonObject("rayon_km") {
                    put("type", "number")
                    put("description", "Rayon de recherche en km (défaut 10 autour d'une ville, 20 autour de la position)")
                }
            }
        },
    )

    override suspend fun execute(argumentsJson: String): String {
        // Checked before parsing, so a call without a Cloud account never reads its arguments.
        val searchEvents = search
            ?: return "Les sorties nécessitent un compte Proappli Cloud (identifiant dans les Réglages)."

        // Malformed or non-object arguments fall back to an empty object, so the call proceeds as
        // if no argument were given and ends up searching around the phone's position.
        val input = runCatching { LlmJson.instance.parseToJsonElement(argumentsJson).jsonObject }
            .getOrNull() ?: JsonObject(emptyMap())
        // Missing keys and arrays or objects give an empty string, while numbers and booleans are
        // read through their text form, e.g. rayon_km 15 becomes "15" and gratuit true becomes
        // "true".
        fun text(k: String): String = (input[k] as? JsonPrimitive)?.content?.trim().orEmpty()
        val city = text("ville")
        val query = text("query")

        // Because the position is fetched only without a city, a named city always wins and
        // coordinates are never sent alongside it.
        val coords: Pair<Double, Double>? = if (city.isEmpty()) position() else null
        // With no city and no position there is nothing to search around, so the model is told to
        // ask for a city and call again.
        if (city.isEmpty() && coords == null) {
            return "Position inconnue (localisation non autorisée) : " +
                "demande à l'utilisateur dans quelle ville chercher, puis rappelle l'outil avec ville."
        }

        val request = buildJsonObject {
            if (city.isNotEmpty()) put("city", city)
            // The pair is destructured as latitude first, then longitude, matching the order the
            // position provider returns.
            coords?.let { (la, lo) ->
                put("lat", la)
                put("lon", lo)
            }
            // The value is passed through without any validation, so text such as "demain" reaches
            // the search unchanged.
            text("quand").takeIf(String::isNotEmpty)?.let { put("when", it) }
            if (query.isNotEmpty()) put("query", query)
            (input["types"] as? JsonArray)
                ?.takeIf { it.isNotEmpty() }
                ?.let { put("type", buildJsonArray { it.forEach { element -> add(element) } }) }
            // Only the exact text "true" enables the filter, whether sent as a JSON boolean or a
            // string; "True" or 1 leave it off.
            if (text("gratuit") == "true") put("free_only", true)
            // A non-numeric radius is dropped silently, so the request carries no radius_km key at
            // all.
            text("rayon_km").toDoubleOrNull()?.let { put("radius_km", it) }
            // Sans query ni types : demande des idées variées.
            if (query.isEmpty() && input["types"] == null) put("ideas", true)
            // The limit is fixed at 10 whatever the arguments say.
            put("limit", 10)
        }

        val agenda = try {
            searchEvents(request)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            return "Recherche de sorties impossible : ${e.message ?: "erreur serveur"}"
        }

        // Only the first 6000 characters of the search reply are kept, so a long reply is cut
        // mid-text; without a city, the label describes the user's position instead.
        return "SORTIES (${city.ifEmpty { "autour de la position de l'utilisateur" }}) :\n" +
            agenda.take(6000) +
            "\nPrésente quelques idées à voix haute (titre, quand, où, prix) et cite la source. " +
            "Pas d'URL lues à voix haute. " +
            "Si la réponse contient search_url (ville non couverte) : ouvre-la avec page_web action=ouvrir, attendre puis action=lire."
    }

    companion object {
        const val TOOL_NAME = "sorties"
    }
}
