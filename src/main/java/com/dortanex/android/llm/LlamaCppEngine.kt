package com.dortanex.android.llm

import android.app.ActivityManager
import android.content.ComponentCallbacks2
import android.content.Context
import android.util.Log
import com.dortanex.core.LlmException
import com.dortanex.core.LocalGenerationOptions
import com.dortanex.core.LocalLlmEngine
import java.io.Closeable
import java.io.File
import java.security.MessageDigest
import java.util.concurrent.Executors
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Moteur IA local basé sur llama.cpp (binding JNI — voir LlamaNative).
 *
 * Tout ce qui touche au contexte natif passe par [dispatcher], un thread
 * dédié : pas de libération concurrente d'un décodage, et la boucle de
 * décodage n'occupe pas les threads Dispatchers.IO.
 *
 * Le modèle est chargé à la demande au premier appel et reste chargé
 * jusqu'à [unload] ou [close]. Les snapshots de préfixes sont stockés dans
 * le cache de l'application (dossier llm-prefix).
 */
class LlamaCppEngine(
    context: Context,
    /** Fichier de modèle actuellement sélectionné (null = aucun). */
    private val modelFile: () -> File?
) : LocalLlmEngine, Closeable {

    private val appContext = context.applicationContext
    private val dispatcher = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "dortanex-llm").apply { isDaemon = true }
    }.asCoroutineDispatcher()

    /** Protège les lectures/écritures de [handle] entre threads. */
    private val handleLock = Any()

    /** Handle natif (0 = déchargé). Écrit uniquement sur [dispatcher]. */
    @Volatile
    private var handle: Long = 0L
    private var loadedPath: String? = null

    /** Vrai pendant une génération ou un préchauffage. */
    @Volatile
    private var busy = false

    private val _state = MutableStateFlow<LocalEngineState>(LocalEngineState.Unloaded)
    val state: StateFlow<LocalEngineState> = _state.asStateFlow()

    /** Taille de contexte retenue pour le chargement (tokens). */
    val contextSize: Int = chooseContextSize(appContext)

    /** Threads de décodage : cœurs "performance" si détectables. */
    private val threads: Int = performanceCoreCount()

    override suspend fun generate(
        messagesJson: String,
        toolsJson: String,
        options: LocalGenerationOptions,
        onText: (String) -> Boolean
    ): String = withContext(dispatcher) {
        val h = ensureLoaded()
        busy = true
        try {
            val raw = LlamaNative.nativeGenerate(
                h,
                messagesJson.toByteArray(Charsets.UTF_8),
                toolsJson.toByteArray(Charsets.UTF_8),
                options.maxTokens,
                options.temperature.toFloat(),
                options.topK,
                options.topP.toFloat(),
                options.repeatPenalty.toFloat()
            ) { piece -> onText(String(piece, Charsets.UTF_8)) }
            // A null native result is treated as failure, even if text was already streamed
            // through onText.
            raw?.toString(Charsets.UTF_8) ?: throw LlmException("L'IA locale n'a rien renvoyé")
        } finally {
            busy = false
        }
    }

    override suspend fun warmup(messagesJson: String, toolsJson: String) {
        withContext(dispatcher) {
            // A load failure makes warmup a silent no-op. State is left as the failed load set it.
            val h = runCatching { ensureLoaded() }.getOrNull() ?: return@withContext
            val cacheFile = prefixCacheFile(messagesJson, toolsJson)
            // Warming(true) means no snapshot exists yet, so the full prefix must be computed.
            _state.value = LocalEngineState.Warming(!cacheFile.isFile)
            busy = true
            try {
                val result = LlamaNative.nativeWarmup(
                    h,
                    messagesJson.toByteArray(Charsets.UTF_8),
                    toolsJson.toByteArray(Charsets.UTF_8),
                    cacheFile.absolutePath
                )?.let { JSONObject(it.toString(Charsets.UTF_8)) }
                Log.i(TAG, "warmup: ${result ?: "null"}")
                pruneCacheFiles(keep = cacheFile)
            } catch (error: Throwable) {
                Log.w(TAG, "warmup impossible", error)
            } finally {
                busy = false
                // Always ends in Ready, even when the native warmup threw.
                _state.value = LocalEngineState.Ready(info())
            }
        }
    }

    override fun cancel() {
        // Volontairement hors dispatcher : doit pouvoir interrompre une
        // génération en cours sur ce thread.
        synchronized(handleLock) {
            if (handle != 0L) LlamaNative.nativeCancel(handle)
        }
    }

    suspend fun resetConversation(): Unit = withContext(dispatcher) {
        // Does nothing when no model is loaded.
        if (handle != 0L) LlamaNative.nativeResetCache(handle)
    }

    suspend fun unload(): Unit = withContext(dispatcher) { freeOnThread() }

    /**
     * Rappel des besoins mémoire d'Android. Le modèle est conservé : on se
     * contente de journaliser la pression mémoire.
     */
    fun onTrimMemory(level: Int) {
        if (level >= ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL) {
            Log.w(TAG, "Pression mémoire ($level) : modèle conservé (service premier plan actif)")
        }
    }

    override fun close() {
        // Runs on the single dispatcher thread after any queued generation, so the native free
        // never overlaps a decode. Tasks queued before close still run.
        dispatcher.dispatch(EmptyCoroutineContext) { freeOnThread() }
        dispatcher.close()
    }

    /** Charge le modèle s'il ne l'est pas déjà. Thread llama.cpp uniquement. */
    private fun ensureLoaded(): Long {
        val file = modelFile() ?: throw LlmException(
            "Modèle local absent : télécharge-le dans Réglages › IA locale."
        )
        if (!LlamaNative.isAvailable) {
            throw LlmException("L'IA locale n'est pas disponible sur ce téléphone (processeur 32 bits).")
        }
        // A different selected file frees the current model before loading, so two models are
        // never held at once.
        if (handle != 0L && loadedPath == file.absolutePath) return handle

        freeOnThread()
        _state.value = LocalEngineState.Loading
        return try {
            initBackendsOnce()
            val h = LlamaNative.nativeLoad(
                file.absolutePath,
                contextSize,
                BATCH_SIZE,
                threads
            )
            // Published under the lock so a concurrent cancel never reads a handle mid-update.
            synchronized(handleLock) {
                handle = h
            }
            loadedPath = file.absolutePath
            _state.value = LocalEngineState.Ready(info())
            h
        } catch (error: OutOfMemoryError) {
            _state.value = LocalEngineState.Failed("Mémoire insuffisante : ferme d'autres applications.")
            throw LlmException("Mémoire insuffisante pour charger l'IA locale. Ferme d'autres applications puis réessaie.")
        } catch (error: Exception) {
            _state.value = LocalEngineState.Failed(error.message ?: "chargement impossible")
            throw LlmException("Le modèle local n'a pas pu être chargé : ${error.message}")
        }
    }

    private fun freeOnThread() {
        val h: Long
        // The handle is taken and zeroed under the lock. cancel then either finishes its native
        // call before the free or sees 0 and skips it.
        synchronized(handleLock) {
            h = handle
            handle = 0L
        }
        if (h != 0L) {
            LlamaNative.nativeFree(h)
            loadedPath = null
            _state.value = LocalEngineState.Unloaded
        }
    }

    private fun info(): String = if (handle != 0L) LlamaNative.nativeInfo(handle).orEmpty() else ""

    /** Clé de cache = modèle + contexte + préfixe (les outils inclus). */
    private fun prefixCacheFile(messagesJson: String, toolsJson: String): File {
        val digest = MessageDigest.getInstance("SHA-256")
        // loadedPath and contextSize are in the key, so a snapshot made for another model or
        // context size is never reused.
        listOf(loadedPath.orEmpty(), contextSize.toString(), messagesJson, toolsJson)
            .forEach { digest.update(it.toByteArray()); digest.update(0) }
        // 24 hex characters, so the first 12 bytes of the SHA-256.
        val key = digest.digest().joinToString("") { "%02x".format(it) }.take(24)
        return File(cacheDir(), "$key.state")
    }

    private fun pruneCacheFiles(keep: File) {
        // Keeps the current file plus the newest other .state file, so at most two snapshots
        // remain. listFiles gives null if the folder cannot be read, and then nothing is deleted.
        cacheDir().listFiles { file -> file.extension == "state" && file != keep }
            ?.sortedByDescending { it.lastModified() }
            ?.drop(1) // garde une seconde clé en réserve
            ?.forEach { it.delete() }
        // touche le keep pour qu'il reste le plus récent
        keep.setLastModified(System.currentTimeMillis())
    }

    private fun cacheDir(): File = File(appContext.cacheDir, "llm-prefix").apply { mkdirs() }

    private fun initBackendsOnce() {
        // Companion-level flag: backends are initialised once per process, shared by all
        // instances.
        if (backendsReady) return
        val libDir = appContext.applicationInfo.nativeLibraryDir
        LlamaNative.nativeInitBackends(libDir)
        backendsReady = true
    }

    companion object {
        private const val TAG = "DortanexLlm"

        /** Taille de lot pour le traitement du prompt. */
        private const val BATCH_SIZE = 256

        @Volatile
        private var backendsReady = false

        /**
         * 12 K tokens de contexte par défaut ; 16 K quand le téléphone a
         * au moins 7,5 Go de RAM ; 8 K sous 5,5 Go (et sur les appareils
         * "à faible mémoire").
         */
        fun chooseContextSize(context: Context): Int {
            val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            val info = ActivityManager.MemoryInfo()
            manager.getMemoryInfo(info)
            val gigabytes = info.totalMem / (1024.0 * 1024.0 * 1024.0)
            // Example: 6 GB gives 12288 tokens, 4 GB gives 8192. A low-RAM device gets 8192
            // whatever its size.
            if (manager.isLowRamDevice || gigabytes < 5.5) return 8192
            if (gigabytes < 7.5) return 12288
            return 16384
        }

        /**
         * Nombre de cœurs "performance" : les cœurs dont la fréquence
         * maximale dépasse celle du cœur le plus lent. Sans info de
         * fréquence, on retombe sur la moitié des cœurs. Borné entre 2 et 6.
         */
        fun performanceCoreCount(): Int {
            val cores = Runtime.getRuntime().availableProcessors()
            val freqs = (0 until cores).mapNotNull { cpu ->
                runCatching {
                    File("/sys/devices/system/cpu/cpu$cpu/cpufreq/cpuinfo_max_freq")
                        .readText().trim().toLong()
                }.getOrNull()
            }
            // All readable cores at one frequency, or none readable, falls back to half the cores.
            // Example: 4 cores at 1.8 GHz, 3 at 2.4 GHz and 1 at 3.0 GHz gives 4. Unreadable cores
            // are left out of the count.
            val fromCluster = if (freqs.isNotEmpty() && freqs.distinct().size >= 2) {
                val slowest = freqs.min()
                freqs.count { it > slowest }
            } else cores / 2
            // 2 cores gives 1 from the fallback, raised to 2. 12 fast cores are capped at 6.
            return fromCluster.coerceIn(2, 6)
        }
    }
}
