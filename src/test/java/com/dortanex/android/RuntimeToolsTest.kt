/*
 * Calls each tool as the model would: by name, with a JSON argument string, through buildTools and
 * inside the runtime's scope. Each test then checks the answer text and the runtime state that the
 * tool changes. The calendar is tested before and after its permissions are granted, and the
 * sorties tool and cloud loading are tested without an account. The page tool is tested while
 * handing scripts to a WebView, and music while falling through stations that fail. tearDown stops
 * the music before it cancels the scope.
 */
package com.dortanex.android

import android.Manifest
import android.webkit.WebView
import com.dortanex.core.CalendarTool
import com.dortanex.core.MusicStation
import com.dortanex.core.MusicTool
import com.dortanex.core.PageActionTool
import com.dortanex.core.SortiesTool
import com.dortanex.host.DeviceStandIns
import java.nio.file.Files
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The tools as the runtime joins them to the device parts (calendar, web view, player) and the cloud client. */
@RunWith(RobolectricTestRunner::class)
class RuntimeToolsTest {
    private val root = Files.createTempDirectory("docs").toFile()
    private lateinit var runtime: DortanexRuntime

    @Before
    fun setUp() {
        DeviceStandIns.install(RuntimeEnvironment.getApplication(), root)
        runtime = newRuntime()
    }

    @After
    fun tearDown() {
        runtime.stopMusic()
        runtime.scope.cancel()
        root.deleteRecursively()
    }

    /**
     * Builds the tools anew and runs the one named [name] with [args] in the runtime's scope,
     * returning its answer.
     */
    private fun run(name: String, args: String) = runtime.await { runtime.buildTools().single { it.spec.name == name }.execute(args) }

    @Test
    fun agendaAddsToTheDeviceCalendarAndListsIt() {
        // Without calendar permissions, a query answers as if the agenda were empty and sets
        // calendarPermissionNeeded.
        assertTrue(run(CalendarTool.TOOL_NAME, """{"action":"consulter"}""").startsWith("Aucun rendez-vous"))
        assertTrue(runtime.calendarPermissionNeeded)

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR)
        // The tool reads the day "demain" and the time "14:30", and the listing later shows both
        // the time and the agenda name in brackets.
        val added = run(CalendarTool.TOOL_NAME, """{"action":"ajouter","titre":"Dentiste","jour":"demain","heure":"14:30","agenda":"Travail"}""")
        assertTrue(added, added.startsWith("Rendez-vous enregistré"))
        val listed = run(CalendarTool.TOOL_NAME, """{"action":"consulter"}""")
        assertTrue(listed, listed.contains("1. Dentiste — ") && listed.contains("à 14:30 [agenda : Travail]"))
        // Agendas are listed one per line, each after a dash.
        assertTrue(run(CalendarTool.TOOL_NAME, """{"action":"agendas"}""").contains("- Personnel\n- Travail\n"))
    }

    @Test
    fun sortiesAndCloudFilesStopAtTheMissingAccount() {
        // The same refusal text is the tail of the tool's answer and the start of cloudError.
        val refused = "Fichiers cloud : abonnement Nubelia Drive requis (nubelia.example)"
        assertEquals("Recherche de sorties impossible : $refused", run(SortiesTool.TOOL_NAME, """{"ville":"Lyon"}"""))

        runtime.loadCloudFiles()
        waitFor { !runtime.cloudLoading }
        assertTrue(runtime.cloudError!!.startsWith(refused))
    }

    @Test
    fun pageWebRunsItsCommandsInTheShownWebView() {
        // Opening only sets webPageUrl. Commands on the page go through webExecutor, which is set
        // below.
        assertTrue(run(PageActionTool.TOOL_NAME, """{"action":"ouvrir","url":"https://www.example.org/potager"}""").startsWith("La page s'ouvre"))
        assertEquals("https://www.example.org/potager", runtime.webPageUrl)
        val view = WebView(RuntimeEnvironment.getApplication())
        view.loadUrl(runtime.webPageUrl)
        // From here on, page actions run as scripts on this view.
        runtime.webExecutor = WebPageCommands(view)::invoke

        var answer: String? = null
        // The tool is launched rather than awaited, because its answer only arrives once the test
        // calls the script's callback below.
        runtime.scope.launch { answer = runtime.buildTools().single { it.spec.name == PageActionTool.TOOL_NAME }.execute("""{"action":"lire"}""") }
        // Robolectric's WebView runs no script: answer as the page's script would.
        waitFor { shadowOf(view).lastEvaluatedJavascript?.contains("innerText") == true }
        // The callback receives a JSON-encoded string, as evaluateJavascript delivers it. The
        // answer shows the text without its quotes.
        shadowOf(view).lastEvaluatedJavascriptCallback.onReceiveValue("\"Réussir son potager\"")
        waitFor { answer != null }
        assertEquals("TEXTE VISIBLE DE LA PAGE AFFICHÉE (DOM réel, sites dynamiques inclus) :\nRéussir son potager", answer)
        // With no quick script for the host, extraire names the host in its answer.
        assertTrue(run(PageActionTool.TOOL_NAME, """{"action":"extraire"}""").startsWith("Pas de script rapide pour ce site (www.example.org)"))
    }

    @Test
    fun musicPlaysTheStationsAndStops() {
        // Every request gets a 404, so neither station can play.
        val server = TestServer().apply { answer = { _, _ -> TestServer.Reply(404, "") } }
        val stations = listOf(
            MusicStation("Jazz Un", "${server.baseUrl}/un.mp3", "jazz"),
            MusicStation("Jazz Deux", "${server.baseUrl}/deux.mp3", "jazz"),
        )
        runtime.playMusicStations(stations)
        // Right after the call, the first station is set and loading, before any network result.
        assertEquals(stations[0], runtime.musicPlaying)
        assertTrue(runtime.musicLoading)
        // Nothing listens there: the player falls over to the next station, then gives up.
        waitFor { runtime.musicPlaying == null }
        assertTrue(!runtime.musicLoading)

        runtime.playMusicStations(stations)
        // Stopping through the tool clears musicPlaying by the time the tool answers.
        assertEquals("La musique est arrêtée. Confirme-le brièvement à l'utilisateur.", run(MusicTool.TOOL_NAME, """{"action":"arreter"}"""))
        assertNull(runtime.musicPlaying)
        server.close()
    }
}
