/*
 * Checks the settings paths of DortanexRuntime against LlmSettingsStore and a TestServer. The
 * tests cover a saved provider config seen by a new store and a new runtime, provider probes, the
 * language switch, news sources, an account check refused by the server, and settings restored
 * from a JSON export and from a full zip backup. setUp saves the server's Ollama config through
 * newRuntime, so that config is the baseline each test compares with. tearDown resets L.language,
 * because a test changes that shared value.
 */
package com.dortanex.android

import android.net.Uri
import com.dortanex.android.settings.LlmSettingsStore
import com.dortanex.android.ui.L
import com.dortanex.core.LlmProviderType
import com.dortanex.core.LlmRuntimeConfig
import com.dortanex.core.SearchSettings
import com.dortanex.host.DeviceStandIns
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.cancel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    private val server = TestServer()
    private val context = RuntimeEnvironment.getApplication()
    private val dir = Files.createTempDirectory("export").toFile()
    private val root = Files.createTempDirectory("docs").toFile()
    private lateinit var runtime: DortanexRuntime

    @Before
    fun setUp() {
        DeviceStandIns.install(context, root)
        runtime = newRuntime(server)
    }

    @After
    fun tearDown() {
        runtime.scope.cancel()
        server.close()
        dir.deleteRecursively()
        root.deleteRecursively()
        // L.language outlives this test, and resetting it keeps later tests in French.
        L.language = "fr"
    }

    /** The temperature is stored as a Float: 0.7 comes back as 0.699999988. */
    private fun assertSameConfig(expected: LlmRuntimeConfig, actual: LlmRuntimeConfig) {
        // Zeroing the temperature compares every other field exactly, and the line after compares
        // the temperature within 1e-6.
        assertEquals(expected.copy(temperature = 0.0), actual.copy(temperature = 0.0))
        assertEquals(expected.temperature, actual.temperature, 1e-6)
    }

    @Test
    fun savedConfigIsSeenByNewStoreAndRuntime() {
        // A new store reads the config that newRuntime saved in setUp.
        assertSameConfig(server.ollamaConfig, LlmSettingsStore(context).load())
        val again = newRuntime()
        assertSameConfig(server.ollamaConfig, again.config)
        again.scope.cancel()
    }

    @Test
    fun probeReportsTheAnswer() {
        server.answer = { _, _ -> TestServer.ollama("OK") }
        runtime.probe(server.ollamaConfig)
        // probeState leaves Running once the server has answered. Success holds the streamed
        // reply.
        waitFor { runtime.probeState !is ProbeState.Running }
        assertEquals("OK", (runtime.probeState as ProbeState.Success).answer)
    }

    @Test
    fun probeReportsTheFailure() {
        server.answer = { _, _ -> TestServer.Reply(404, """{"error":"model 'x' not found"}""") }
        // The error body of the 404 reply ends up in the failure message.
        runtime.probe(server.ollamaConfig.copy(model = "x"))
        waitFor { runtime.probeState !is ProbeState.Running }
        val failure = runtime.probeState as ProbeState.Failure
        assertTrue(failure.message, failure.message.contains("model 'x' not found"))
    }

    @Test
    fun languageSwitchIsAppliedAndKept() {
        runtime.changeLanguage("en")
        assertEquals("en", L.language)
        // The new language is saved in the store as well as applied.
        assertEquals("en", LlmSettingsStore(context).loadLanguage())
    }

    @Test
    fun newsSourcesAreSaved() {
        val sources = listOf("Le Journal" to "https://journal.example/rss")
        runtime.saveNewsSources(sources)
        assertEquals(sources, LlmSettingsStore(context).loadNewsSources())
        assertEquals(sources, runtime.newsSources)
    }

    @Test
    fun refusedAccountCheckShowsTheRefusal() {
        server.answer = { _, _ -> TestServer.Reply(403, """{"error":"Abonnement expiré"}""") }
        // The server sees the login in the JSON of the request.
        runtime.checkAccount(SearchSettings("${server.baseUrl}/web_search.php", "jean", "secret"))
        // accountChecking is already true right after the call, before any reply.
        assertTrue(runtime.accountChecking)
        waitFor { !runtime.accountChecking }

        // The error field of the refusal is shown as it is.
        assertEquals("Abonnement expiré", runtime.accountCheckMessage)
        assertTrue(server.received.last().contains("\"login\":\"jean\""))
    }

    @Test
    fun settingsExportRestoresAChangedValue() {
        val file = Uri.fromFile(File(dir, "reglages.json"))
        // The export finishes within this call, since its message is checked at once.
        runtime.exportSettings(file)
        assertEquals("Réglages exportés", runtime.message)
        // Changing the model and the city after the export gives the import something to restore.
        runtime.saveSettings(server.ollamaConfig.copy(model = "autre"), SearchSettings(), "Lyon")

        // The import brings back the exported model and the empty city, and writes them to the
        // store.
        runtime.importSettings(file)
        assertEquals("m", runtime.config.model)
        assertEquals("", runtime.weatherCity)
        assertEquals("m", LlmSettingsStore(context).load().model)
    }

    @Test
    fun fullBackupRestoresSettingsAndAppFiles() {
        // This file in filesDir must be carried by the backup and put back by the import after it
        // is deleted.
        val kept = File(context.filesDir, "conversations.json").apply { writeText("[]") }
        val zip = Uri.fromFile(File(dir, "sauvegarde.zip"))
        runtime.exportAll(zip)
        // The message counts the files and the bytes, and each count is at least 1.
        assertTrue(runtime.message!!, runtime.message!!.matches(Regex("Sauvegarde : [1-9]\\d* fichier\\(s\\), [1-9]\\d* octet\\(s\\)")))
        kept.delete()
        runtime.saveSettings(LlmRuntimeConfig.create(LlmProviderType.OPENROUTER), SearchSettings(), "")

        // importSettings also takes the zip, restoring both the settings and the app files.
        runtime.importSettings(zip)
        assertTrue(runtime.message!!, runtime.message!!.endsWith("réglage(s) restauré(s)"))
        assertSameConfig(server.ollamaConfig, runtime.config)
        assertEquals("[]", kept.readText())
    }
}
