/*
 * Wraps a sherpa-onnx OfflineRecognizer as a SpeechToText that transcribes one whole sample buffer
 * per call. load builds the recognizer once from the bundle's model files, using a model config
 * chosen by backend family. load must finish before transcribe, which otherwise throws
 * SttNotReadyException. Both methods share the nullable recognizer and a coroutine mutex, so
 * loading and each decode run one at a time on Dispatchers.Default. release clears the recognizer
 * under the object's monitor rather than the mutex, so isReady turns false and a later load can
 * build it again.
 */
package com.dortanex.android.speech

import android.util.Log
import com.dortanex.core.SpeechToText
import com.dortanex.core.SttNotReadyException
import com.dortanex.core.Transcription
import com.k2fsa.sherpa.onnx.FeatureConfig
import com.k2fsa.sherpa.onnx.OfflineModelConfig
import com.k2fsa.sherpa.onnx.OfflineNemoEncDecCtcModelConfig
import com.k2fsa.sherpa.onnx.OfflineQwen3AsrModelConfig
import com.k2fsa.sherpa.onnx.OfflineRecognizer
import com.k2fsa.sherpa.onnx.OfflineRecognizerConfig
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * STT on-device via sherpa-onnx, branché sur [OfflineRecognizer]. Transcrit UN buffer
 * complet.
 *
 * Le chargement et les appels de décodage sont sérialisés par un mutex.
 */
class SherpaSpeechToText(
    private val bundle: SttBundle,
    private val numThreads: Int = defaultThreadCount()
) : SpeechToText {
    val backend: SttBackend get() = bundle.backend

    /**
     * Stays null until load succeeds and again after release; isReady and the check at the start
     * of transcribe read it without taking the lock.
     */
    private var recognizer: OfflineRecognizer? = null
    private val mutex = Mutex()

    override val isReady: Boolean get() = recognizer != null

    override suspend fun load() {
        // Returns without switching threads when already loaded; the check is repeated under the
        // lock so two concurrent load calls build only one recognizer.
        if (recognizer != null) return
        withContext(Dispatchers.Default) {
            mutex.withLock {
                if (recognizer != null) return@withContext
                val missing = bundle.missingFiles
                // Throws IllegalArgumentException naming every missing file, and recognizer stays
                // null.
                require(missing.isEmpty()) {
                    "Modèle ${bundle.backend.label} incomplet, fichiers manquants : ${missing.joinToString()}"
                }

                // The feature sample rate is fixed at 16000 Hz whatever rate transcribe later
                // receives; only featureDim varies by backend.
                val config = OfflineRecognizerConfig(
                    featConfig = FeatureConfig(
                        sampleRate = 16000,
                        featureDim = bundle.backend.featureDim
                    ),
                    modelConfig = modelConfig()
                )
                recognizer = OfflineRecognizer(config = config)
                Log.i(TAG, "${bundle.backend.label} chargé, threads=$numThreads")
            }
        }
    }

    override suspend fun transcribe(samples: FloatArray, sampleRate: Int): Transcription =
        withContext(Dispatchers.Default) {
            val rec = recognizer ?: throw SttNotReadyException("Le modèle STT n'est pas chargé")
            // Buffer vide : aucun décodage.
            if (samples.isEmpty()) {
                return@withContext Transcription("")
            }
            mutex.withLock {
                // A new stream is created for each call and released in finally even if decode
                // throws.
                val stream = rec.createStream()
                try {
                    stream.acceptWaveform(samples, sampleRate)
                    val started = System.currentTimeMillis()
                    rec.decode(stream)
                    val elapsedMs = System.currentTimeMillis() - started
                    val result = rec.getResult(stream)
                    // Audio length in seconds; coerceAtLeast(1) keeps a zero sampleRate from
                    // dividing by zero. Example: 32000 samples at 16000 Hz give 2 s, so a 500 ms
                    // decode yields a factor of 0.5 / 2 = 0.25.
                    val durationS = samples.size.toFloat() / sampleRate.coerceAtLeast(1)
                    Transcription(
                        result.text.trim(),
                        result.lang.takeIf { it.isNotBlank() },
                        elapsedMs,
                        // Facteur temps réel : temps de décodage / durée de l'audio.
                        if (durationS > 0f) elapsedMs / 1000f / durationS else 0f
                    )
                } finally {
                    stream.release()
                }
            }
        }

    override fun release() {
        synchronized(this) {
            recognizer?.release()
            recognizer = null
        }
    }

    /**
     * Config modèle selon la famille du backend : seuls les chemins de modèle et le
     * nombre de threads sont posés, le reste garde les défauts sherpa-onnx.
     */
    private fun modelConfig(): OfflineModelConfig = when (bundle.backend) {
        // The CTC family reads a single int8 model plus tokens.txt from the bundle.
        SttBackend.FAST_CONFORMER_CTC -> OfflineModelConfig(
            nemo = OfflineNemoEncDecCtcModelConfig(
                model = bundle.file("model.int8.onnx").absolutePath
            ),
            tokens = bundle.file("tokens.txt").absolutePath,
            numThreads = numThreads
        )
        // The Qwen3 family reads three ONNX graphs and a tokenizer entry from the bundle instead
        // of a tokens file.
        SttBackend.QWEN3_ASR -> OfflineModelConfig(
            qwen3Asr = OfflineQwen3AsrModelConfig(
                convFrontend = bundle.file("conv_frontend.onnx").absolutePath,
                encoder = bundle.file("encoder.int8.onnx").absolutePath,
                decoder = bundle.file("decoder.int8.onnx").absolutePath,
                tokenizer = bundle.file("tokenizer").absolutePath,
            ),
            numThreads = numThreads,
            tokens = ""
        )
    }

    companion object {
        private const val TAG = "SherpaSpeechToText"

        /** Nombre de cœurs disponibles, borné entre 1 et 4. */
        fun defaultThreadCount(): Int =
            Runtime.getRuntime().availableProcessors().coerceIn(1, 4)
    }
}
