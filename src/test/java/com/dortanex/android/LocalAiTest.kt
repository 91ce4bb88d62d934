/*
 * Checks the on-device model path. LlamaCppEngine loads the file its lambda returns, and
 * LocalLlmProvider streams replies and runs tool rounds on that engine. The runtime starts and
 * stops LocalEngineService as the provider changes, and BundledModelInstaller copies the model
 * files listed in an asset manifest. The expected chunks, token counts and messages are those this
 * engine gives for the inputs used here. Every test first installs DeviceStandIns on a temporary
 * folder.
 */
package com.dortanex.android

import android.content.ContextWrapper
import android.content.res.AssetManager
import com.dortanex.android.llm.LlamaCppEngine
import com.dortanex.android.llm.LocalEngineState
import com.dortanex.android.llm.LocalModelStore
import com.dortanex.core.ConversationMessage
import com.dortanex.core.LlmProviderType
import com.dortanex.core.LlmRequest
import com.dortanex.core.LlmRuntimeConfig
import com.dortanex.core.LlmTool
import com.dortanex.core.LlmToolSpec
import com.dortanex.core.LocalLlmProvider
import com.dortanex.core.LocalModels
import com.dortanex.core.LocalTurnStats
import com.dortanex.core.MessageRole
import com.dortanex.core.SearchSettings
import com.dortanex.host.DeviceStandIns
import java.io.File
import java.io.RandomAccessFile
import java.nio.file.Files
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The local AI through LlamaCppEngine and the stand-in of its native library (stubs/llama-native). */
@RunWith(RobolectricTestRunner::class)
class LocalAiTest {
    private val context = RuntimeEnvironment.getApplication()
    private val dir = Files.createTempDirectory("llm").toFile()

    @Before
    fun setUp() {
        DeviceStandIns.install(context, dir)
    }

    /**
     * Writes a file that starts with [magic]. The default passes the GGUF check, and any other
     * value makes loading fail.
     */
    private fun gguf(name: String, magic: String = "GGUF") = File(dir, name).apply { writeText("$magic-poids") }

    /**
     * Answers any arguments with a fixed forecast, so the text of the second round shows that the
     * tool's result was fed back to the engine.
     */
    private class WeatherTool : LlmTool {
        override val spec = LlmToolSpec("meteo", "test", JsonObject(emptyMap()))
        override suspend fun execute(argumentsJson: String) = "Soleil à Nice"
    }

    /**
     * Builds a new provider on each call but reuses [engine], so the engine's cache carries over
     * from turn to turn. Each LocalTurnStats reported is appended to [stats], and the streamed
     * chunks are returned in order.
     */
    private fun turn(engine: LlamaCppEngine, text: String, stats: MutableList<LocalTurnStats>) = runBlocking {
        val provider = LocalLlmProvider(LlmRuntimeConfig.create(LlmProviderType.LOCAL), engine, listOf(WeatherTool()), onStats = { stats += it })
        // The same system message opens every turn, which is what lets later turns find it in the
        // cache.
        val request = LlmRequest("", listOf(ConversationMessage(MessageRole.SYSTEM, "sys"), ConversationMessage(MessageRole.USER, text)))
        provider.streamResponse(request).toList()
    }

    @Test
    fun localTurnRunsThroughEngineAndToolRound() {
        val engine = LlamaCppEngine(context) { gguf("petit.gguf") }
        val stats = mutableListOf<LocalTurnStats>()
        // The reply streams word by word and ends with the word count of the input.
        assertEquals(listOf("Vous ", "avez ", "écrit ", ": ", "« ", "Bonjour ", "à ", "tous ", "» ", "(3 ", "mots)."), turn(engine, "Bonjour à tous", stats))
        assertTrue((engine.state.value as LocalEngineState.Ready).info.startsWith("petit.gguf"))
        // A tool named with JSON arguments becomes a tool call; the next round answers from its result.
        assertEquals("Résultat de l'outil : Soleil à Nice", turn(engine, """meteo {"ville":"Nice"}""", stats).joinToString(""))
        // One stats entry per round: the echo (11 chunks), the round that only emits the tool call
        // (0), and the answer built from the result (7 chunks).
        assertEquals(listOf(11, 0, 7), stats.map { it.outputTokens })
        // The system prompt and tools of the first turn are in the cache of the next ones.
        assertTrue(stats[1].cachedTokens > 0 && stats[2].cachedTokens > stats[1].cachedTokens)
    }

    @Test
    fun modelThatIsNotGgufFailsToLoad() {
        // Bad magic bytes make the load fail. This surfaces as the exception thrown by turn and
        // leaves the engine in Failed.
        val engine = LlamaCppEngine(context) { gguf("abime.gguf", magic = "ZZZZ") }
        val error = runCatching { turn(engine, "Bonjour", mutableListOf()) }.exceptionOrNull()
        assertTrue("$error", error!!.message!!.startsWith("Le modèle local n'a pas pu être chargé : pas un fichier GGUF"))
        assertTrue(engine.state.value is LocalEngineState.Failed)
    }

    @Test
    fun engineStateReachesRuntimeWithItsService() {
        val model = LocalModels.DEFAULT
        // A downloaded model as LocalModelStore leaves it: the file at its size, and its checked marker.
        val file = LocalModelStore(context).file(model)
        // Writes the magic and then extends the file to the model's declared size, so the file has
        // the expected length without real weights.
        RandomAccessFile(file, "rw").use { it.write("GGUF".toByteArray()); it.setLength(model.sizeBytes) }
        // The marker sits next to the model file and holds the model's expected hash.
        File(file.parentFile, "${model.fileName}.sha256").writeText(model.sha256)
        val runtime = newRuntime()
        // Choosing LOCAL loads the default model and starts LocalEngineService.
        runtime.saveSettings(LlmRuntimeConfig.create(LlmProviderType.LOCAL), SearchSettings(), "")
        waitFor { runtime.localEngineState is LocalEngineState.Ready }
        assertEquals(LocalEngineService::class.java.name, shadowOf(context).nextStartedService.component!!.className)
        runtime.send("Salut")
        waitFor { runtime.turns.isNotEmpty() }
        // A one-word input gives the singular "mot".
        assertEquals("Vous avez écrit : « Salut » (1 mot).", runtime.turns.last().assistant)
        waitFor { runtime.localStats != null }
        // The runtime's own turn also reuses cached tokens from the system prompt.
        assertTrue(runtime.localStats!!.cachedTokens > 0)
        // Another provider unloads the model and stops the service.
        runtime.saveSettings(LlmRuntimeConfig.create(LlmProviderType.OLLAMA), SearchSettings(), "")
        waitFor { runtime.localEngineState == LocalEngineState.Unloaded }
        assertEquals(LocalEngineService::class.java.name, shadowOf(context).nextStoppedService.component!!.className)
    }

    @Test
    fun bundledInstallCopiesFilesAndStopsAtFirstBadOne() = runBlocking {
        // The app's assets are those of a zip given to an AssetManager of its own.
        val apk = File(dir, "assets.zip")
        // Entries under assets/ become asset paths. Each manifest line is a path and an expected
        // size, separated by a tab. a.onnx holds the 5 bytes listed for it, b.onnx holds 5 bytes
        // where 99 are listed, and c.onnx holds 3.
        ZipOutputStream(apk.outputStream()).use { zip ->
            mapOf(
                "assets/dortanex-models.manifest" to "stt/a.onnx\t5\nstt/b.onnx\t99\ntts/c.onnx\t3\n",
                "assets/models/stt/a.onnx" to "12345",
                "assets/models/stt/b.onnx" to "court",
                "assets/models/tts/c.onnx" to "abc",
            ).forEach { (name, text) -> zip.putNextEntry(ZipEntry(name)); zip.write(text.toByteArray()) }
        }
        // AssetManager's constructor and addAssetPath are reached by reflection, so the zip's
        // assets are read through a real AssetManager.
        val assets = AssetManager::class.java.getConstructor().newInstance()
        AssetManager::class.java.getMethod("addAssetPath", String::class.java).invoke(assets, apk.path)
        // Only getAssets is replaced. Everything else, including where files are installed, comes
        // from the application context.
        val app = object : ContextWrapper(context) {
            override fun getAssets() = assets
        }
        // Nothing is installed yet, so the installed files are not up to date.
        assertFalse(BundledModelInstaller.isUpToDate(app))
        val seen = mutableListOf<ModelInstallProgress>()
        val result = BundledModelInstaller.install(app) { seen += it }
        // Install follows manifest order: a.onnx is copied, b.onnx fails its size, and c.onnx is
        // never attempted.
        assertEquals("stt/b.onnx", result.failedPath)
        assertEquals(1, result.installedCount)
        assertEquals("12345", BundledModelInstaller.targetFile(app, "stt/a.onnx").readText())
        assertFalse(BundledModelInstaller.targetFile(app, "stt/b.onnx").exists())
        // The failed entry leaves no partial .part file behind.
        assertFalse(File(BundledModelInstaller.targetFile(app, "stt/b.onnx").path + ".part").exists())
        assertFalse(BundledModelInstaller.targetFile(app, "tts/c.onnx").exists())
        // Progress reports 0 before any copy, 1 after a.onnx, then 1 again. The second event has
        // no failedPath, so the failure is not reported in it.
        assertEquals(listOf(0, 1, 1), seen.map { it.installedCount })
        assertNull(seen[1].failedPath)
    }
}
