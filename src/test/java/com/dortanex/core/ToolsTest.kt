/*
 * Tests the assistant's tools by passing each one a JSON argument string through execute and
 * checking the French text it returns, along with what it handed to its injected callbacks.
 * Network tools get a Ktor mock client whose handler picks a reply by host, path or request body,
 * and records the query parameters or body it was sent. Device-side tools get lambdas in place of
 * the calendar, player, browser page, project files and project text. The calendar tests fix the
 * current time to Monday 10 March 2025 at 09:00, so relative days resolve to known dates.
 */
package com.dortanex.core

import io.ktor.client.engine.mock.respond
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.Parameters
import io.ktor.http.headersOf
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class ToolsTest {
    /**
     * Complete search settings shared by the news, web search and account tests;
     * newsWithoutSubscriptionRefuses builds settings from a login alone to get the refusal
     * instead.
     */
    private val search = SearchSettings("https://search.test/web_search.php", "bob", "secret")

    /** Geocoding and [hours] hours of forecast from the current hour; [forecast] sees each forecast request's parameters. */
    private fun meteoClient(hours: Int, forecast: (Parameters) -> Unit) = run {
        // The forecast times start at the current UTC hour and the reply gives utc_offset_seconds
        // 0, so the first slot is always "now" and no slot falls in the past, whenever the test
        // runs.
        val start = LocalDateTime.now(ZoneOffset.UTC).truncatedTo(ChronoUnit.HOURS)
        // Builds the quoted, comma-separated JSON time array; for example, with hours = 2 starting
        // at 14:00 it yields two strings ending in T14:00 and T15:00.
        val times = (0 until hours).joinToString(",") { "\"${start.plusHours(it.toLong()).format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm"))}\"" }
        // Only its size matters: it makes every hourly value array as long as the time array.
        val n = List(hours) { "X" }
        // Geocoding returns two entries named Lyon, with the Spanish one first, so a test can
        // check which one the tool keeps; every other host is answered as a forecast request.
        mockClient { req ->
            when (req.url.host) {
                "geocoding-api.open-meteo.com" -> json(
                    """{"results":[{"name":"Lyon","country":"Espagne","latitude":1,"longitude":1},
                    {"name":"Lyon","admin1":"Auvergne-Rhône-Alpes","country":"France","latitude":45.75,"longitude":4.85}]}""",
                )
                else -> {
                    // Runs before the reply is built, so the test can capture the coordinates or
                    // day count that the tool asked for.
                    forecast(req.url.parameters)
                    // Every hour has the same values (12.4 °C, weather code 61, 0.1 mm, wind 40
                    // km/h), so every summary line must read the same: 12.4 is shown as 12°C and
                    // code 61 as "pluie".
                    json(
                        """{"utc_offset_seconds":0,"hourly":{"time":[$times],"temperature_2m":[${n.joinToString(",") { "12.4" }}],
                        "weather_code":[${n.joinToString(",") { "61" }}],"precipitation":[${n.joinToString(",") { "0.1" }}],
                        "wind_speed_10m":[${n.joinToString(",") { "40" }}]}}""",
                    )
                }
            }
        }
    }

    @Test
    fun meteoGeocodesPrefersFranceAndSummarizesComingHours() = runBlocking {
        var forecastQuery = ""
        // Captures "latitude,longitude" from the forecast request, which shows which geocoding
        // result was used.
        val client = meteoClient(48) { forecastQuery = "${it["latitude"]},${it["longitude"]}" }
        // The default-city lambda returns null, so the city can only come from the "ville"
        // argument.
        val out = MeteoTool(client) { null }.execute("""{"ville":" Lyon "}""")
        assertEquals("45.75,4.85", forecastQuery)
        // The heading combines the name, admin1 and country of the French entry, even though the
        // Spanish entry came first.
        assertTrue(out, out.startsWith("Prévisions météo pour Lyon, Auvergne-Rhône-Alpes (France) (l'heure locale actuelle y figure) :\n"))
        // Each window sums its hours' rain (0.1 mm each) and says it with one decimal.
        assertTrue(out, out.lines().drop(1).all { it.contains(Regex(": 12°C, pluie, pluie [1-9]?\\d\\.\\d mm, vent 40 km/h\\.")) })
    }

    @Test
    fun meteoCoversTheDaysAsked() = runBlocking {
        var days = ""
        // 120 hourly slots reach past 06:00 four days ahead, which is at most 4×24+6 = 102 hours
        // away, whatever the current hour. No "ville" is given, so the default-city lambda
        // supplies Lyon, and "jours":5 must arrive as forecast_days=5.
        val out = MeteoTool(meteoClient(120) { days = it["forecast_days"]!! }) { "Lyon" }.execute("""{"jours":5}""")
        assertEquals("5", days)
        assertTrue(out, out.contains("\ndemain soir (") && out.contains("\ndans 4 jours (06:00) : 12°C"))
    }

    @Test
    fun meteoWithoutCityOrUnknownCity() = runBlocking {
        // "{}" is the reply to every request: it carries no geocoding results, so a named city is
        // reported as not found.
        val client = mockClient { json("{}") }
        // A blank default city counts as no city at all.
        assertEquals("Aucune ville précisée et aucune ville par défaut configurée dans les Réglages.", MeteoTool(client) { " " }.execute("{}"))
        assertEquals("Ville introuvable : Xyz.", MeteoTool(client) { "Xyz" }.execute("{}"))
    }

    @Test
    fun newsListsArticlesOfSelectedSources() = runBlocking {
        var body = ""
        val client = mockClient { req ->
            body = req.bodyText()
            // The second result has only a title and no URL; the expected output and seen.size ==
            // 1 show that such entries are dropped.
            json("""{"results":[{"titre":"Pistes cyclables","url":"https://journal.test/a","extrait":"Paris étend son réseau.","date":"2025-03-10","source":"Le Journal"},{"titre":"Sans lien"}]}""")
        }
        val seen = mutableListOf<NewsArticle>()
        // The subject " vélo " appears trimmed both in the heading and in the "q" that is sent.
        val out = NewsTool(client, search, { listOf("https://journal.test/rss") }) { _, a -> seen += a }.execute("""{"sujet":" vélo "}""")
        assertEquals(
            "Actualités récentes sur « vélo » :\n1. [Le Journal] Pistes cyclables (2025-03-10)\nhttps://journal.test/a\nParis étend son réseau.\n" +
                "Présente ces actualités brièvement en français, source par source.",
            out,
        )
        assertEquals(1, seen.size)
        // The request body must say mode "actus", carry the trimmed query and list the sources
        // returned by the sources lambda.
        assertTrue(body, body.contains("\"mode\":\"actus\"") && body.contains("\"q\":\"vélo\"") && body.contains("\"sources\":[\"https://journal.test/rss\"]"))
    }

    @Test
    fun newsWithoutSubscriptionRefuses() = runBlocking {
        // With only a login in the settings, the tool answers with the subscription message
        // instead of listing news.
        val out = NewsTool(mockClient { json("{}") }, SearchSettings(login = "bob"), { listOf("x") }).execute("{}")
        assertTrue(out.startsWith("Les actualités proviennent des sources de Nuvelo Cloud"))
    }

    @Test
    fun webSearchFormatsResultsAndImages() = runBlocking {
        // One client serves both kinds of search, choosing the image reply when the request body
        // asks for "type":"images".
        val client = mockClient { req ->
            if (req.bodyText().contains("\"type\":\"images\"")) {
                json("""{"results":[{"titre":"Chat","url":"https://p.test","image":"https://img.test/t.jpg"},{"titre":"sans vignette"}]}""")
            } else {
                json("""{"results":[{"titre":"Horaires","url":"https://gare.test","extrait":"Ouvert 6h-22h","date":"hier"}]}""")
            }
        }
        val images = mutableListOf<WebImageResult>()
        val tool = WebSearchTool(client, search) { _, found -> images += found }
        // The query key "q" is accepted here; the next call uses "requete".
        assertEquals("1. Horaires (hier)\nOuvert 6h-22h\nSource : https://gare.test", tool.execute("""{"q":"horaires gare"}"""))
        // "IMAGES" in capitals still produces an image search, since the handler only matches the
        // lowercase "images" in the body.
        val shown = tool.execute("""{"requete":"chat","type":"IMAGES"}""")
        // The entry without an "image" field is dropped, so the count is 1 and the markdown holds
        // one picture.
        assertTrue(shown, shown.startsWith("Voici 1 images trouvées pour « chat »") && shown.endsWith("![Chat](https://img.test/t.jpg)\n"))
        assertEquals(listOf("https://img.test/t.jpg"), images.map { it.vignette })
    }

    @Test
    fun webSearchAndAccountCheckReport403Refusal() = runBlocking {
        // Every request gets a 403 carrying an error text; both the search tool and the account
        // check must show that text.
        val client = mockClient { json("""{"error":"Abonnement expiré"}""", HttpStatusCode.Forbidden) }
        assertEquals("La recherche web est refusée : Abonnement expiré", WebSearchTool(client, search).execute("""{"requete":"x"}"""))
        assertEquals("Abonnement expiré", SearchAccount.verify(client, search))
        val ok = mockClient { json("""{"compte":"bob","expire":"2025-12-31"}""") }
        assertEquals("Compte « bob » valide, payant jusqu'au 2025-12-31.", SearchAccount.verify(ok, search))
    }

    @Test
    fun nearbyListsClosestPlacesWithinRadius() = runBlocking {
        // Every request must go to Photon.
        val client = mockClient { req ->
            assertEquals("photon.komoot.io", req.url.host)
            json(
                """{"features":[
                {"geometry":{"coordinates":[2.36,48.86]},"properties":{"name":"Pharmacie B","street":"rue B","city":"Paris"}},
                {"geometry":{"coordinates":[2.3522,48.857]},"properties":{"name":"Pharmacie A"}},
                {"geometry":{"coordinates":[4.85,45.75]},"properties":{"name":"Lyon"}}]}""",
            )
        }
        val found = mutableListOf<NearbyPlace>()
        val out = NearbyTool(client, { 48.8566 to 2.3522 }) { _, l -> found += l }.execute("""{"quoi":"pharmacie"}""")
        // A is listed before B although B comes first in the reply, so results are sorted by
        // distance.
        assertEquals(listOf("Pharmacie A", "Pharmacie B"), found.map { it.nom })
        // The distances are formatted from the tool's own values in the default locale, as the
        // tool formats them. In the geo URI the space of the name becomes "+".
        assertTrue(out, out.contains("1. Pharmacie A à ${"%.1f".format(found[0].distanceKm)} km\nNavigation : geo:48.857,2.3522?q=48.857,2.3522(Pharmacie+A)"))
        assertTrue(out, out.contains("2. Pharmacie B à ${"%.1f".format(found[1].distanceKm)} km (rue B, Paris)"))
    }

    @Test
    fun nearbyWhereAmIAndWithoutPosition() = runBlocking {
        // The reverse geocoding reply gives a town and a postcode, which the "where am I" answer
        // must quote.
        val client = mockClient { json("""{"address":{"town":"Vincennes","postcode":"94300"}}""") }
        assertEquals(
            "L'utilisateur se trouve aux coordonnées ${"%.4f".format(48.8566)}, ${"%.4f".format(2.3522)}, à Vincennes (94300). Annonce-lui où il est, en français.",
            NearbyTool(client, { 48.8566 to 2.3522 }).execute("{}"),
        )
        assertTrue(NearbyTool(client, { null }).execute("{}").startsWith("Position indisponible"))
    }

    @Test
    fun sortiesAroundPositionAsksForIdeas() = runBlocking {
        var sent: JsonObject? = null
        // The first lambda stands in for the events fetcher: it captures the JSON query and
        // returns a raw reply, which the tool must quote between its heading and its instructions.
        val tool = SortiesTool({ query -> sent = query; "{\"events\":[]}" }, { 45.0 to 5.0 })
        assertEquals(
            "SORTIES (autour de la position de l'utilisateur) :\n{\"events\":[]}\nPrésente",
            tool.execute("""{"quand":"ce week-end","gratuit":true}""").substringBefore(" quelques"),
        )
        // The query's keys and their order are fixed: "quand" becomes "when", "gratuit" becomes
        // "free_only", and ideas=true and limit=10 are always added.
        assertEquals("""{"lat":45.0,"lon":5.0,"when":"ce week-end","free_only":true,"ideas":true,"limit":10}""", sent.toString())
        // With no fetcher, the account message comes back, even though the position lambda also
        // returns null.
        assertTrue(SortiesTool(null) { null }.execute("{}").startsWith("Les sorties nécessitent un compte"))
        assertTrue(SortiesTool({ "" }) { null }.execute("{}").startsWith("Position inconnue"))
    }

    /**
     * The fixed "now" for every calendar test: a Monday at 09:00.
     */
    private val monday = LocalDateTime.of(2025, 3, 10, 9, 0)

    /**
     * Each calendar tool records the requests it adds and answers with the chosen outcome. It
     * always lists one appointment and two calendars, Perso and Travail.
     */
    private fun calendar(outcome: AgendaOutcome, added: MutableList<CalendarRequest> = mutableListOf()) = CalendarTool(
        now = { monday },
        onAddEvent = { added += it; outcome },
        onListEvents = { listOf(AgendaEntry("Dentiste", "mardi 14 h", "Perso", null)) },
        onListCalendars = { listOf(CalendarInfo(1, "Perso"), CalendarInfo(2, "Travail")) },
        onPermissionNeeded = {},
    )

    @Test
    fun agendaAddsEventTomorrow() = runBlocking {
        val added = mutableListOf<CalendarRequest>()
        // "demain" from Monday 10 March gives 11 March, and "14h30" gives 14:30.
        val out = calendar(AgendaOutcome.ADDED, added).execute("""{"action":"ajouter","titre":"Dentiste","jour":"demain","heure":"14h30","lieu":"Mairie"}""")
        val start = LocalDateTime.of(2025, 3, 11, 14, 30)
        // The expected start is 14:30 in the system time zone, turned into epoch seconds. The
        // duration is 60 minutes, and "lieu" becomes the location.
        assertEquals(listOf(CalendarRequest("Dentiste", start.atZone(ZoneId.systemDefault()).toEpochSecond(), 60, "Mairie", null)), added)
        assertEquals(
            "Rendez-vous enregistré dans l'agenda : « Dentiste » le ${start.format(DateTimeFormatter.ofPattern("EEEE d MMMM 'à' HH:mm"))} à Mairie. " +
                "Confirme brièvement à l'utilisateur, avec la date et l'heure.",
            out,
        )
    }

    @Test
    fun agendaReadsSpacedHoursAndWeeksOrMonthsAhead() = runBlocking {
        val added = mutableListOf<CalendarRequest>()
        val tool = calendar(AgendaOutcome.ADDED, added)
        // "dans 2 semaines" gives 10 + 14 = 24 March, and the spaced form "14 h 30" reads as
        // 14:30.
        tool.execute("""{"action":"ajouter","titre":"A","jour":"dans 2 semaines","heure":"14 h 30"}""")
        // "dans 1 mois" gives 10 April, and "9 h" reads as 09:00.
        tool.execute("""{"action":"ajouter","titre":"B","jour":"dans 1 mois","heure":"9 h"}""")
        val starts = listOf(LocalDateTime.of(2025, 3, 24, 14, 30), LocalDateTime.of(2025, 4, 10, 9, 0))
        assertEquals(starts.map { it.atZone(ZoneId.systemDefault()).toEpochSecond() }, added.map { it.startEpochUtc })
    }

    @Test
    fun agendaRefusesPastOrUnknownAndListsCalendars() = runBlocking {
        // Every add is answered with CALENDAR_NOT_FOUND, which the "Club" case below relies on.
        val tool = calendar(AgendaOutcome.CALENDAR_NOT_FOUND)
        // 10/03 at 08:00 is one hour before the fixed now of 09:00, so it is refused as past.
        assertTrue(tool.execute("""{"action":"ajouter","titre":"A","jour":"10/03","heure":"08:00"}""").startsWith("La demande situe le rendez-vous dans le passé"))
        // "hier" is refused as an unknown day, not as a past one.
        assertTrue(tool.execute("""{"action":"ajouter","titre":"A","jour":"hier","heure":"08:00"}""").startsWith("Jour non reconnu : « hier »"))
        // "Club" names neither Perso nor Travail, and the reply lists both calendar names.
        assertTrue(
            tool.execute("""{"action":"ajouter","titre":"A","jour":"lundi","heure":"8 h","agenda":"Club"}""")
                .startsWith("Aucun agenda nommé « Club » sur l'appareil. Agendas disponibles : Perso, Travail."),
        )
        assertTrue(tool.execute("""{"action":"consulter"}""").contains("1. Dentiste — mardi 14 h [agenda : Perso]\n"))
    }

    @Test
    fun musicPlaysTopHttpsStationOfGenre() = runBlocking {
        var tag = ""
        val client = mockClient { req ->
            tag = req.url.parameters["tagList"].orEmpty()
            // The first station is plain http; the second is https with spaces around its name.
            json("""[{"name":"Radio Claire","url_resolved":"http://radio.test/live"},{"name":" Jazz Club ","url_resolved":"https://jazz.test/live"}]""")
        }
        val played = mutableListOf<MusicStation>()
        var stopped = false
        val tool = MusicTool(client, { listOf("jazz", "rock") }, { _, s -> played += s }, { stopped = true })
        // With no genre given and two configured, the tool asks instead of playing.
        assertTrue(tool.execute("{}").startsWith("L'utilisateur a plusieurs genres musicaux configurés : jazz, rock."))
        // "Jazz" is sent as tagList "jazz". The https station is chosen although it comes second,
        // and its name is trimmed.
        assertTrue(tool.execute("""{"genre":"Jazz"}""").startsWith("Webradio lancée : « Jazz Club » (genre jazz)."))
        assertEquals("jazz", tag)
        assertEquals(listOf(MusicStation("Jazz Club", "https://jazz.test/live", "jazz")), played)
        tool.execute("""{"action":"arreter"}""")
        assertTrue(stopped)
    }

    @Test
    fun pageWebSearchesSiteAndListsProducts() = runBlocking {
        val commands = mutableListOf<WebCommand>()
        // Extraction returns one unavailable product with a rating; every other command answers
        // "OK".
        val tool = PageActionTool(openPage = {}, isPageOpen = { true }, runCommand = { c ->
            commands += c
            when (c.action) {
                "extraire" -> """[{"title":"Lait demi-écrémé","brand":"Ferme","price_text":"1,20 €","available":false,"rating":4.5}]"""
                else -> "OK"
            }
        })
        val out = tool.execute("""{"action":"chercher","texte":"lait"}""")
        // A single "chercher" action sends three commands, in this order: search, wait, extract.
        assertEquals(listOf("chercher", "attendre", "extraire"), commands.map { it.action })
        // available=false is shown as INDISPONIBLE, and the rating 4.5 as 4.5/5.
        assertTrue(out, out.startsWith("Recherche effectuée (« lait »). PRODUITS :\n1. Lait demi-écrémé (Ferme) — 1,20 € — INDISPONIBLE — 4.5/5\n"))
    }

    @Test
    fun pageWebOpensOnlyFullUrls() = runBlocking {
        val opened = mutableListOf<String>()
        // No page is open and no command returns anything, so only opening and its checks can
        // succeed.
        val tool = PageActionTool({ opened += it }, { false }, { null })
        // A URL without a scheme is refused and never reaches the open callback, as the next
        // assertions show.
        assertEquals("URL invalide : exemple.fr. Donne une URL complète (https://…).", tool.execute("""{"action":"ouvrir","url":"exemple.fr"}"""))
        assertTrue(tool.execute("""{"action":"ouvrir","url":"https://exemple.fr"}""").startsWith("La page s'ouvre à l'écran (https://exemple.fr)."))
        assertEquals(listOf("https://exemple.fr"), opened)
        assertEquals("Aucune page n'est affichée : commence par action=ouvrir.", tool.execute("""{"action":"lire"}"""))
    }

    @Test
    fun readWebPageKeepsArticleTextAndForms() = runBlocking {
        // The path /absent gets a 404; every other path gets the same HTML page.
        val client = mockClient { req ->
            if (req.url.encodedPath == "/absent") respond("", HttpStatusCode.NotFound)
            else respond(
                """<html><head><title> Recette </title><script>x()</script></head><body><nav><p>Menu</p></nav>
                <main><h1>Crêpes</h1><p>Mélanger la <b>farine</b>.</p></main>
                <form action="/s"><input type="search" name="q" placeholder="Rechercher"></form></body></html>""",
            )
        }
        val tool = WebPageTool(client)
        // The expected text trims the title and drops the script and the nav menu. It keeps the
        // main content, with the bold tag removed from inside the sentence, and lists the search
        // form's field.
        assertEquals(
            "Titre : Recette\nURL : https://site.test/page\nCrêpes\n\nMélanger la farine.\nÉléments interactifs de la page :\n" +
                "Formulaire (action=/s) :\n1. input (search), nom=q, libellé=\"Rechercher\"",
            tool.execute("""{"url":"https://site.test/page"}"""),
        )
        assertEquals("La lecture de la page a échoué (HTTP 404).", tool.execute("""{"url":"https://site.test/absent"}"""))
    }

    @Test
    fun saveImageNamesItFromTheImageSearch() = runBlocking {
        // Five bytes are sent with a Content-Type that has a parameter; the saved MIME type must
        // be "image/png" without it.
        val client = mockClient { respond(byteArrayOf(1, 2, 3, 4, 5), HttpStatusCode.OK, headersOf(HttpHeaders.ContentType, "image/png; q=1")) }
        var saved: Triple<String, Int, String>? = null
        // The file name "chat-noir" comes from the last image search text, not from the URL. The
        // callback returns the path that the reply quotes.
        val tool = SaveWebImageTool(client, { "Jardin" }, { "cherche des images de chat noir" }) { name, data, mime ->
            saved = Triple(name, data.size, mime); "images/$name.png"
        }
        assertEquals(
            "Image enregistrée dans le projet « Jardin » : images/chat-noir.png. Préviens l'utilisateur qu'elle est disponible dans la section Images.",
            tool.execute("""{"url":"https://img.test/a.png?x=1"}"""),
        )
        assertEquals(Triple("chat-noir", 5, "image/png"), saved)
        // maxBytes = 4 is below the 5 bytes served, so the download is refused as too large.
        val small = SaveWebImageTool(client, { "Jardin" }, maxBytes = 4) { _, _, _ -> "x" }
        assertTrue(small.execute("""{"url":"https://img.test/a.png"}""").startsWith("Le téléchargement de l'image a échoué : image trop volumineuse"))
        assertEquals("Aucun projet actif : impossible d'enregistrer l'image.", SaveWebImageTool(client, { null }) { _, _, _ -> "x" }.execute("""{"url":"https://img.test/a.png"}"""))
    }

    /** Project files held in memory. */
    private class MemoryFiles(vararg initial: Pair<String, String>) : ProjectFileStore {
        /**
         * The linked map keeps files in insertion order, which the listing assertion depends on.
         */
        val files = linkedMapOf(*initial)
        override suspend fun list() = files.keys.toList()
        override suspend fun read(name: String) = files[name]
        override suspend fun write(name: String, content: String): String { files[name] = content; return "Écrit : $name" }
        /**
         * Appending to a missing file starts from empty text.
         */
        override suspend fun append(name: String, content: String): String { files[name] = files[name].orEmpty() + content; return "Ajouté : $name" }
        override suspend fun delete(name: String) = if (files.remove(name) != null) "Supprimé : $name" else "Absent : $name"
    }

    @Test
    fun projectFileToolsListReadEditDelete() = runBlocking {
        val store = MemoryFiles("projet.md" to "# Jardin", "documents/Jardin/notes.md" to "Semer en avril. Arroser.")
        val tools = ProjectFileTools.all(store).associateBy { it.spec.name }
        assertEquals("Fichiers du projet :\n- projet.md\n- documents/Jardin/notes.md", tools.getValue("lister_fichiers_projet").execute("{}"))
        // "Notes", with a different case and no folder or extension, resolves to
        // documents/Jardin/notes.md.
        assertEquals("Contenu de « documents/Jardin/notes.md » :\n---\nSemer en avril. Arroser.\n---", tools.getValue("lire_fichier_projet").execute("""{"nom":"Notes"}"""))
        val write = tools.getValue("ecrire_fichier_projet")
        // Replacing a passage: "avril" becomes "mars" in the file found from "notes".
        write.execute("""{"nom":"notes","mode":"remplacer_texte","ancien":"avril","contenu":"mars"}""")
        write.execute("""{"nom":"documents/Jardin/notes.md","mode":"ajouter","contenu":" Récolter."}""")
        assertEquals("Semer en mars. Arroser. Récolter.", store.files["documents/Jardin/notes.md"])
        assertEquals("Supprimé : projet.md", tools.getValue("supprimer_fichier_projet").execute("""{"nom":"projet.md"}"""))
        assertEquals(listOf("documents/Jardin/notes.md"), store.list())
    }

    @Test
    fun projectFileEditErrorPaths() = runBlocking {
        // "la" occurs twice in "la la", so deleting it is refused as ambiguous.
        val store = MemoryFiles("documents/Jardin/notes.md" to "la la")
        val write = WriteProjectFileTool(store)
        assertEquals(
            "Ce passage apparaît plusieurs fois dans « documents/Jardin/notes.md » ; inclus plus de contexte dans « ancien ».",
            write.execute("""{"nom":"notes.md","mode":"supprimer_texte","ancien":"la"}"""),
        )
        // "note.txt" matches no file exactly, and notes.md is offered as a close match.
        assertEquals(
            "Fichier introuvable : note.txt. Fichiers proches (demande lequel à l'utilisateur) :\n- documents/Jardin/notes.md",
            ReadProjectFileTool(store).execute("""{"nom":"note.txt"}"""),
        )
        assertEquals("Mode inconnu : utilise remplacer, ajouter, remplacer_texte ou supprimer_texte.", write.execute("""{"nom":"a","mode":"fusion"}"""))
        assertEquals("Aucun nom de fichier fourni.", DeleteProjectFileTool(store).execute("""{"nom":" "}"""))
    }

    @Test
    fun updateProjectKeepsOmittedSections() = runBlocking {
        var written = ""
        val current = ProjectMarkdown.compose("Jardin", description = "Ancienne", todo = "- [ ] semer", notes = "Eau")
        val tool = UpdateProjectTool({ "Jardin" }, { current }) { written = it; "projet.md mis à jour" }
        assertEquals("projet.md mis à jour", tool.execute("""{"description":"Potager bio","done":"- [x] bêcher","notes":" "}"""))
        assertEquals(
            ProjectMarkdown.compose("Jardin", description = "Potager bio", todo = "- [ ] semer", done = "- [x] bêcher", notes = "Eau"),
            written,
        )
        // Text that is not JSON gives the unreadable-arguments message, not an exception.
        assertEquals("Arguments de mise à jour illisibles.", tool.execute("pas du json"))
    }
}
