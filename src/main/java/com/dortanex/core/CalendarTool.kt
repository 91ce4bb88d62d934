/*
 * Implements the "agenda" tool that a language model calls to add an event, read upcoming events
 * or list the device's calendars. All device access goes through the constructor callbacks, so the
 * class itself only parses and formats. execute parses the JSON arguments and dispatches on
 * action. Each branch returns a French message telling the model what to say next, and bad or
 * missing arguments become such messages rather than exceptions. For an addition, the text day and
 * hour are resolved against the injected clock by parseJour and parseHeure, checked against the
 * current time and converted to epoch seconds. The outcome from onAddEvent is then mapped to a
 * reply.
 */
package com.dortanex.core

import java.time.DayOfWeek
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.temporal.TemporalAdjusters
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/**
 * now is the single clock for relative days, the default year of dates and the past check, so a
 * fixed lambda makes parsing deterministic; it is called afresh each time, not cached.
 */
internal class CalendarTool(
    private val now: () -> LocalDateTime = { LocalDateTime.now() },
    private val onAddEvent: (CalendarRequest) -> AgendaOutcome,
    private val onListEvents: suspend () -> List<AgendaEntry>,
    private val onListCalendars: () -> List<CalendarInfo>,
    private val onPermissionNeeded: () -> Unit,
) : LlmTool {

    // JSON Schema advertised to the model; the description text doubles as instructions on what to
    // ask the user before adding.
    override val spec = LlmToolSpec(
        name = TOOL_NAME,
        description = "Agenda Android de l'utilisateur : ajoute un rendez-vous (action=ajouter), liste " +
            "les prochains rendez-vous (action=consulter) ou les agendas disponibles (action=agendas). " +
            "AVANT d'ajouter, pose les questions manquantes : titre, jour, heure de début ; lieu, durée " +
            "et agenda cible facultatifs. Le paramètre jour accepte les mots français (aujourd'hui, " +
            "demain, lundi, lundi prochain, dans 3 jours) ou une date (14/03, 2026-03-14). Utilise ce " +
            "tool dès que l'utilisateur parle d'un rendez-vous, d'une réunion, d'un évènement à ne pas " +
            "oublier, ou demande ce qui l'attend dans l'agenda.",
        parameters = buildJsonObject {
            put("type", "object")
            putJsonObject("properties") {
                putJsonObject("action") {
                    put("type", "string")
                    put("enum", buildJsonArray {
                        add("ajouter"); add("consulter"); add("agendas")
                    })
                    put(
                        "description",
                        "ajouter : crée un rendez-vous ; consulter : lit les prochains rendez-vous ; " +
                            "agendas : liste les agendas de l'appareil"
                    )
                }
                putJsonObject("agenda") {
                    put("type", "string")
                    put("description", "Nom de l'agenda cible (facultatif ; action=agendas les liste)")
                }
                putJsonObject("titre") {
                    put("type", "string")
                    put("description", "Titre court du rendez-vous (action=ajouter)")
                }
                putJsonObject("jour") {
                    put("type", "string")
                    put(
                        "description",
                        "Jour : aujourd'hui, demain, lundi, lundi prochain, dans 3 jours, ou 14/03, 2026-03-14"
                    )
                }
                putJsonObject("heure") {
                    put("type", "string")
                    put("description", "Heure de début au format HH:MM (ex. 14:30)")
                }
                putJsonObject("lieu") {
                    put("type", "string")
                    put("description", "Lieu du rendez-vous (facultatif)")
                }
                putJsonObject("duree_minutes") {
                    put("type", "integer")
                    put("description", "Durée en minutes (facultatif, défaut 60)")
                }
            }
            // Only action is required by the schema; titre, jour and heure are checked in
            // addEvent, which returns a message asking for whichever is missing.
            putJsonArray("required") { add("action") }
        },
    )

    override suspend fun execute(argumentsJson: String): String {
        // Malformed JSON and JSON that is not an object both make jsonObject or the parser throw,
        // which runCatching turns into this message.
        val args = runCatching { LlmJson.instance.parseToJsonElement(argumentsJson).jsonObject }
            .getOrElse { return "Paramètres illisibles." }
        // Trimming and lowercasing let "Ajouter " match; a missing action reads as "" and falls to
        // the else branch.
        return when (string(args, "action").lowercase().trim()) {
            "agendas" -> listCalendars()
            "ajouter" -> addEvent(args)
            "consulter" -> listEvents()
            else -> "Action inconnue : choisis ajouter, consulter ou agendas."
        }
    }

    private fun listCalendars(): String {
        val calendars = onListCalendars()
        // An empty list stands for both "no calendar" and "permission refused", since the
        // callback's result cannot tell them apart.
        if (calendars.isEmpty()) {
            return "Aucun agenda accessible sur l'appareil (ou autorisation refusée). " +
                "Dis-le à l'utilisateur."
        }
        return buildString {
            append("Agendas de l'appareil :\n")
            calendars.forEach { append("- ${it.nom}\n") }
            append(
                "L'utilisateur peut préciser l'un de ces noms dans le paramètre agenda pour y créer " +
                    "ses rendez-vous ; sinon l'agenda par défaut est utilisé."
            )
        }
    }

    private suspend fun listEvents(): String {
        val events = onListEvents()
        if (events.isEmpty()) {
            return "Aucun rendez-vous à venir dans l'agenda de l'appareil (au moins pour les " +
                "prochains jours). Dis-le simplement à l'utilisateur."
        }
        return buildString {
            append("Rendez-vous à venir dans l'agenda de l'utilisateur :\n")
            // Numbering starts at 1; the calendar and place are appended only when non-null, e.g.
            // "1. Réunion — demain 14 h [agenda : Travail], lieu : Bureau".
            events.forEachIndexed { index, entry ->
                append("${index + 1}. ${entry.titre} — ${entry.debutLisible}")
                entry.agenda?.let { append(" [agenda : $it]") }
                entry.lieu?.let { append(", lieu : $it") }
                append("\n")
            }
            append(
                "Présente-les en français, du plus proche au plus lointain, " +
                    "en précisant par exemple « demain à 14 h 30 », et cite l'agenda " +
                    "quand il y en a plusieurs."
            )
        }
    }

    // Checks run in a fixed order (title, day, hour present, then day parse, hour parse, past
    // check), and the first failure returns its own prompt.
    private fun addEvent(args: JsonObject): String {
        val titre = string(args, "titre")
        if (titre.isBlank()) {
            return "Il manque le titre du rendez-vous : demande-le à l'utilisateur avant d'appeler."
        }
        val jourBrut = string(args, "jour")
        if (jourBrut.isBlank()) {
            return "Il manque le jour : demande-le à l'utilisateur (aujourd'hui, demain, lundi prochain…)."
        }
        val heureBrute = string(args, "heure")
        if (heureBrute.isBlank()) {
            return "Il manque l'heure de début : demande-la à l'utilisateur (ex. 14:30)."
        }
        // Parsing happens only once all three fields are present, so the model is asked for
        // missing data before being told a value is unreadable.
        val jour = parseJour(jourBrut) ?: return "Jour non reconnu : « $jourBrut ». " +
            "Redemande à l'utilisateur, ou propose-lui des formulations comme demain, " +
            "lundi prochain, 14/03."
        val heure = parseHeure(heureBrute) ?: return "Heure non reconnue : « $heureBrute ». " +
            "Format attendu HH:MM, ex. 14:30."
        val debut = jour.atTime(heure)
        // debut has zero seconds while now() keeps them, so at 14:30:20 an event for today at
        // 14:30 is already rejected as past.
        if (debut.isBefore(now())) {
            return "La demande situe le rendez-vous dans le passé ($jourBrut à $heureBrute, " +
                "or nous sommes le ${now().format(NOW_FORMAT)}). Redemande le jour à l'utilisateur."
        }
        // Defaults to 60 when absent or not an integer, then clamps to 5..1440: 0 becomes 5, 2000
        // becomes 1440.
        val duree = intOr(args, "duree_minutes", 60).coerceIn(5, 24 * 60)
        // Blank values become null so the request carries no place or calendar and the replies
        // skip them.
        val lieu = string(args, "lieu").ifBlank { null }
        val agenda = string(args, "agenda").ifBlank { null }
        val request = CalendarRequest(
            title = titre,
            startEpochUtc = debut.atZone(ZoneId.systemDefault()).toEpochSecond(),
            durationMinutes = duree,
            location = lieu,
            calendarName = agenda,
        )
        // when is used as an expression without else, so every AgendaOutcome needs its own branch.
        return when (onAddEvent(request)) {
            AgendaOutcome.ADDED ->
                buildString {
                    append("Rendez-vous enregistré dans l'agenda : « $titre » le ")
                    append(debut.format(LISIBLE))
                    if (lieu != null) append(" à $lieu")
                    append(". Confirme brièvement à l'utilisateur, avec la date et l'heure.")
                }
            AgendaOutcome.OPENED_NATIVE ->
                "L'application Agenda de l'appareil vient de s'ouvrir avec le rendez-vous " +
                    "« $titre » pré-rempli (${debut.format(LISIBLE)}" +
                    (if (lieu != null) ", lieu : $lieu" else "") +
                    "). Dis à l'utilisateur qu'il n'a plus qu'à vérifier et à enregistrer " +
                    "dans son application Agenda."
            AgendaOutcome.NEEDS_PERMISSION -> {
                // Triggers the permission request as a side effect; no event is created, and the
                // model is told to retry after acceptance.
                onPermissionNeeded()
                "L'autorisation d'accès à l'agenda vient d'être demandée à l'utilisateur. " +
                    "S'il l'accepte, redemande l'ajout du rendez-vous ; s'il refuse, il pourra " +
                    "l'ajouter à la main."
            }
            AgendaOutcome.CALENDAR_NOT_FOUND -> {
                // Calendars are listed again to suggest valid names; if none come back, that
                // sentence is left out.
                val disponibles = onListCalendars().joinToString(", ") { it.nom }
                "Aucun agenda nommé « $agenda » sur l'appareil.${
                    if (disponibles.isNotBlank()) " Agendas disponibles : $disponibles." else ""
                } Propose à l'utilisateur d'en choisir un, ou réessaie sans le paramètre agenda."
            }
            AgendaOutcome.NO_CALENDAR ->
                "Aucun agenda exploitable sur l'appareil. Propose à l'utilisateur de créer son " +
                    "rendez-vous depuis son application Agenda."
            AgendaOutcome.ERROR ->
                "L'écriture dans l'agenda a échoué. Propose à l'utilisateur de vérifier son " +
                    "application Agenda, ou de créer le rendez-vous à la main."
        }
    }

    /** Jour cible depuis les formulations françaises du LLM ; `null` si non interprétable. */
    fun parseJour(brut: String): LocalDate? {
        // Order matters: "après-demain" contains "demain", so it must be tested first or it would
        // give tomorrow instead of today plus two days.
        val texte = brut.trim().lowercase()
        val aujourd = now().toLocalDate()
        return when {
            "aujourd" in texte -> aujourd
            "apres-demain" in texte || "après-demain" in texte -> aujourd.plusDays(2)
            "demain" in texte -> aujourd.plusDays(1)
            // Only the first run of digits counts: "dans 3 jours" gives today plus 3 days, "dans 2
            // semaines" plus 2 weeks, "dans 1 mois" plus a month, while "dans trois jours" has no
            // digits and gives null.
            texte.startsWith("dans ") ->
                Regex("(\\d+)").find(texte)?.groupValues?.get(1)?.toIntOrNull()?.let { n ->
                    when {
                        "semaine" in texte -> aujourd.plusWeeks(n.toLong())
                        "mois" in texte -> aujourd.plusMonths(n.toLong())
                        else -> aujourd.plusDays(n.toLong())
                    }
                }
            else -> {
                // Substring match in insertion order, first hit wins; "lundi prochain" matches
                // "lundi" and the word "prochain" changes nothing.
                val jours = mapOf(
                    "lundi" to DayOfWeek.MONDAY,
                    "mardi" to DayOfWeek.TUESDAY,
                    "mercredi" to DayOfWeek.WEDNESDAY,
                    "jeudi" to DayOfWeek.THURSDAY,
                    "vendredi" to DayOfWeek.FRIDAY,
                    "samedi" to DayOfWeek.SATURDAY,
                    "dimanche" to DayOfWeek.SUNDAY,
                )
                val jourSemaine = jours.entries.firstOrNull { (nom, _) -> nom in texte }?.value
                if (jourSemaine != null) {
                    // Toujours le PROCHAIN : « samedi » dit un mardi = 4 jours plus tard.
                    aujourd.with(TemporalAdjusters.next(jourSemaine))
                } else {
                    // Receives the already trimmed and lowercased text.
                    parseDate(texte)
                }
            }
        }
    }

    private fun parseDate(texte: String): LocalDate? {
        // ISO form is tried first and may appear anywhere in the text; an impossible date such as
        // 2026-02-30 makes LocalDate.of throw, which becomes null.
        Regex("(\\d{4})-(\\d{2})-(\\d{2})").find(texte)?.let { m ->
            return runCatching {
                LocalDate.of(m.groupValues[1].toInt(), m.groupValues[2].toInt(), m.groupValues[3].toInt())
            }.getOrNull()
        }
        // Day comes before month: "14/03" gives 14 March. The optional year group yields "" when
        // absent, which falls back to now().year, so "02/01" said in March lands in the past and
        // addEvent rejects it.
        Regex("(\\d{1,2})/(\\d{1,2})(?:/(\\d{4}))?").find(texte)?.let { m ->
            val annee = m.groupValues.getOrNull(3)?.takeIf { it.isNotBlank() }?.toInt() ?: now().year
            return runCatching {
                LocalDate.of(annee, m.groupValues[2].toInt(), m.groupValues[1].toInt())
            }.getOrNull()
        }
        return null
    }

    private fun parseHeure(brut: String): LocalTime? {
        // Accepts "14:30", "14h30" or "14 h 30" anywhere in the text. An out-of-range value such
        // as 25:00 returns null instead of throwing.
        Regex("(\\d{1,2})\\s*[:h]\\s*(\\d{2})").find(brut)?.let { m ->
            return runCatching {
                LocalTime.of(m.groupValues[1].toInt(), m.groupValues[2].toInt())
            }.getOrNull()
        }
        // Hour-only form such as "14h" or "9 h" gives minute 0; it must start the trimmed text,
        // and \b rejects "14heures" because no word boundary follows the h.
        Regex("^(\\d{1,2})\\s*h\\b").find(brut.trim())?.let { m ->
            return runCatching { LocalTime.of(m.groupValues[1].toInt(), 0) }.getOrNull()
        }
        return null
    }

    // A missing key or JSON null gives "", which callers treat as absent via isBlank.
    private fun string(args: JsonObject, name: String) =
        args[name]?.jsonPrimitive?.contentOrNull ?: ""

    private fun intOr(args: JsonObject, name: String, default: Int) =
        args[name]?.jsonPrimitive?.intOrNull ?: default

    companion object {
        const val TOOL_NAME = "agenda"
        /**
         * Day and month names come from the JVM's default locale; on a French locale this yields
         * "samedi 14 mars à 14:30", and NOW_FORMAT adds the year.
         */
        private val LISIBLE = DateTimeFormatter.ofPattern("EEEE d MMMM 'à' HH:mm")
        private val NOW_FORMAT = DateTimeFormatter.ofPattern("EEEE d MMMM yyyy 'à' HH:mm")
    }
}
