/*
 * Wires the model's tools to the runtime and supplies the device data they ask for: the last known
 * position and the calendar, read and written through CalendarContract. The tools get lambdas, so
 * most values (weather city, news sources, genres, active project) are read at each call. The
 * normalized search settings and the cloud client are the exceptions, fixed when the list is
 * built. Each calendar function first checks both the read and write permissions. Without them,
 * listCalendars returns an empty list, addCalendarEvent returns NEEDS_PERMISSION, and
 * listCalendarEvents flags the missing permission and returns an empty list.
 */
package com.dortanex.android

import android.Manifest
import android.content.ContentUris
import android.content.ContentValues
import android.content.pm.PackageManager
import android.location.LocationManager
import android.provider.CalendarContract
import com.dortanex.core.AgendaEntry
import com.dortanex.core.AgendaOutcome
import com.dortanex.core.CalendarInfo
import com.dortanex.core.CalendarRequest
import com.dortanex.core.CalendarTool
import com.dortanex.core.CloudFilesClient
import com.dortanex.core.LlmTool
import com.dortanex.core.MeteoTool
import com.dortanex.core.MusicTool
import com.dortanex.core.NearbyTool
import com.dortanex.core.NewsTool
import com.dortanex.core.PageActionTool
import com.dortanex.core.ProjectFileTools
import com.dortanex.core.SaveWebImageTool
import com.dortanex.core.SortiesTool
import com.dortanex.core.UpdateProjectTool
import com.dortanex.core.WebPageTool
import com.dortanex.core.WebSearchTool
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Le client du cloud, avec les identifiants du compte de recherche et le jeton mémorisé. */
internal fun DortanexRuntime.cloudClient(): CloudFilesClient = CloudFilesClient(
    client = client,
    login = { searchSettings.login },
    password = { searchSettings.password },
    cachedToken = { readCloudToken(settingsStore) },
    saveToken = { token -> writeCloudToken(settingsStore, token.orEmpty()) },
)

/** Tous les outils proposés au modèle, chacun relié à ce dont il a besoin. */
internal fun DortanexRuntime.buildTools(): List<LlmTool> {
    // Normalized once per build, so a later change to the search settings reaches these tools only
    // after buildTools runs again.
    val search = searchSettings.normalized()
    // One client is shared by SortiesTool and PageActionTool's vision calls; its credentials and
    // token are still read lazily at each request.
    val cloud = cloudClient()
    return listOf(
        MeteoTool(client) { weatherCity.ifBlank { null } },
        NewsTool(client, search, { newsSources.map { it.second } }, onResults = { q, a -> showNews(q, a) }),
        WebSearchTool(client, search, onImages = { q, images -> lastImageQuery = q; showImageSearch(q, images) }),
        NearbyTool(client, { currentPosition() }) { q, places -> showNearbyPlaces(q, places) },
        SortiesTool(cloud::searchPublicEvents) { currentPosition() },
        CalendarTool(
            onAddEvent = { addCalendarEvent(it) },
            onListEvents = { listCalendarEvents() },
            onListCalendars = { listCalendars() },
            onPermissionNeeded = { markCalendarPermissionNeeded() },
        ),
        MusicTool(client, { musicGenres }, { _, stations -> startMusicStations(stations) }) { stopMusicTool() },
        PageActionTool(
            openPage = { url -> showWebPage(url) },
            isPageOpen = { webPageUrl.isNotBlank() && webExecutor != null },
            runCommand = { command -> webExecutor?.let { executeWebCommand(it, command) } },
            visionAnalyze = { image, prompt -> cloud.visionAnalyze(image, prompt) },
            codePostal = { settingsStore.loadDeliveryPostalCode().ifBlank { null } },
            saveCodePostal = { settingsStore.saveDeliveryPostalCode(it) },
        ),
        WebPageTool(client),
        SaveWebImageTool(client, { activeProject?.name }, { lastImageQuery }) { name, data, mime ->
            val store = storage
            // With no storage or project the image is not saved and null is returned. The import
            // runs on IO, and the image list is reloaded on Main only when the import gives a
            // non-null result.
            val project = activeProject
            if (store == null || project == null) null else withContext(Dispatchers.IO) {
                store.importImageBytes(project.name, name, data, mime)
            }?.also { withContext(Dispatchers.Main) { loadProjectImages(store, project) } }
        },
    ) + ProjectFileTools.all(projectFiles) + UpdateProjectTool(
        projectName = { activeProject?.name.orEmpty() },
        currentMarkdown = { projectMarkdown },
        writeMarkdown = { markdown -> projectFiles.write("projet.md", markdown) },
    )
}

/** Dernière position connue de l'appareil (latitude, longitude), si la localisation est permise. */
internal fun DortanexRuntime.currentPosition(): Pair<Double, Double>? {
    // Only the coarse permission is checked; without it no position is given.
    if (appContext.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
        return null
    }
    val manager = appContext.getSystemService(LocationManager::class.java) ?: return null
    // A provider whose lookup throws is skipped, and the newest fix wins: GPS at time 1000 and
    // network at 2000 give the network's position.
    val location = manager.getProviders(true).mapNotNull { runCatching { manager.getLastKnownLocation(it) }.getOrNull() }
        .maxByOrNull { it.time } ?: return null
    return location.latitude to location.longitude
}

/**
 * Both permissions are needed, since the tool both lists and inserts events.
 */
private fun DortanexRuntime.calendarAllowed(): Boolean =
    appContext.checkSelfPermission(Manifest.permission.WRITE_CALENDAR) == PackageManager.PERMISSION_GRANTED &&
        appContext.checkSelfPermission(Manifest.permission.READ_CALENDAR) == PackageManager.PERMISSION_GRANTED

/** Les agendas modifiables de l'appareil. */
internal fun DortanexRuntime.listCalendars(): List<CalendarInfo> {
    if (!calendarAllowed()) return emptyList()
    // Only calendars with contributor access or above, which accept new events, are listed; a null
    // cursor gives an empty list.
    val projection = arrayOf(CalendarContract.Calendars._ID, CalendarContract.Calendars.CALENDAR_DISPLAY_NAME)
    return appContext.contentResolver.query(
        CalendarContract.Calendars.CONTENT_URI, projection,
        "${CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL} >= ?",
        arrayOf(CalendarContract.Calendars.CAL_ACCESS_CONTRIBUTOR.toString()), null,
    )?.use { cursor ->
        buildList { while (cursor.moveToNext()) add(CalendarInfo(cursor.getLong(0), cursor.getString(1).orEmpty())) }
    }.orEmpty()
}

/** Ajoute le rendez-vous dans l'agenda nommé, sinon dans le premier agenda modifiable. */
internal fun DortanexRuntime.addCalendarEvent(request: CalendarRequest): AgendaOutcome {
    if (!calendarAllowed()) return AgendaOutcome.NEEDS_PERMISSION
    val calendars = listCalendars()
    if (calendars.isEmpty()) return AgendaOutcome.NO_CALENDAR
    // A given name must match a listed calendar, ignoring case, or CALENDAR_NOT_FOUND is returned;
    // with no name the first listed calendar is used.
    val calendar = request.calendarName?.let { name -> calendars.firstOrNull { it.nom.equals(name, ignoreCase = true) } }
        ?: if (request.calendarName == null) calendars.first() else return AgendaOutcome.CALENDAR_NOT_FOUND
    // Seconds to milliseconds: 1_700_000_000 becomes 1_700_000_000_000, and 90 minutes puts the
    // end 5_400_000 ms later.
    val start = request.startEpochUtc * 1000
    val values = ContentValues().apply {
        put(CalendarContract.Events.CALENDAR_ID, calendar.id)
        put(CalendarContract.Events.TITLE, request.title)
        put(CalendarContract.Events.DTSTART, start)
        put(CalendarContract.Events.DTEND, start + request.durationMinutes * 60_000L)
        put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().id)
        request.location?.let { put(CalendarContract.Events.EVENT_LOCATION, it) }
    }
    // A thrown exception and a null Uri from the insert both end as ERROR.
    return runCatching { appContext.contentResolver.insert(CalendarContract.Events.CONTENT_URI, values) }
        .getOrNull()?.let { AgendaOutcome.ADDED } ?: AgendaOutcome.ERROR
}

/** Les rendez-vous des 30 prochains jours, du plus proche au plus lointain. */
internal suspend fun DortanexRuntime.listCalendarEvents(): List<AgendaEntry> = withContext(Dispatchers.IO) {
    // The body runs on IO, so the permission flag is set on Main.
    if (!calendarAllowed()) {
        withContext(Dispatchers.Main) { markCalendarPermissionNeeded() }
        return@withContext emptyList()
    }
    val now = System.currentTimeMillis()
    // The Instances URI takes the window's begin and end in milliseconds as path segments; 30 days
    // is 2_592_000_000 ms, and recurring events come back once per occurrence.
    val uri = CalendarContract.Instances.CONTENT_URI.buildUpon().also {
        ContentUris.appendId(it, now)
        ContentUris.appendId(it, now + 30L * 24 * 3600 * 1000)
    }.build()
    val projection = arrayOf(
        CalendarContract.Instances.TITLE, CalendarContract.Instances.BEGIN,
        CalendarContract.Instances.EVENT_LOCATION, CalendarContract.Instances.CALENDAR_DISPLAY_NAME,
    )
    // French day and month names, for instance "lundi 3 mars à 14:05".
    val format = DateTimeFormatter.ofPattern("EEEE d MMMM 'à' HH:mm", Locale.FRENCH)
    appContext.contentResolver.query(uri, projection, null, null, "${CalendarContract.Instances.BEGIN} ASC")?.use { cursor ->
        buildList {
            while (cursor.moveToNext()) {
                // BEGIN is UTC milliseconds; it is shown in the device's zone, and blank locations
                // or calendar names become null.
                val begin = Instant.ofEpochMilli(cursor.getLong(1)).atZone(ZoneId.systemDefault())
                add(AgendaEntry(
                    titre = cursor.getString(0).orEmpty(),
                    debutLisible = begin.format(format),
                    lieu = cursor.getString(2)?.ifBlank { null },
                    agenda = cursor.getString(3)?.ifBlank { null },
                ))
            }
        }
    }.orEmpty()
}
