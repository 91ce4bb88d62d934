package com.dortanex.android.speech

import android.util.Log
import com.dortanex.core.AudioFrame
import com.dortanex.core.TextToSpeech
import com.dortanex.core.TtsNotReadyException
import com.k2fsa.sherpa.onnx.OfflineTts
import com.k2fsa.sherpa.onnx.OfflineTtsConfig
import com.k2fsa.sherpa.onnx.OfflineTtsModelConfig
import com.k2fsa.sherpa.onnx.OfflineTtsVitsModelConfig
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * TextToSpeech du noyau, fourni par **sherpa-onnx** (VITS). Les chemins du modèle
 * viennent du bundle.
 *
 * Émet l'audio en trames de ≈20 ms ; le débit ([speed]) et le gain sont appliqués
 * ici. La synthèse est faite phrase entière, puis diffusée en flux de trames.
 */
class SherpaTextToSpeech(
    private val bundle: TtsBundle,
    private val numThreads: Int = SherpaSpeechToText.defaultThreadCount(),
) : TextToSpeech {

    private var tts: OfflineTts? = null
    private val mutex = Mutex()

    /** Facteur de débit de lecture (1,0 = nominal). Lu à chaque phrase. */
    @Volatile
    var speed: Float = 1.0f

    override val isReady: Boolean get() = tts != null

    /**
     * This is 0 until load has succeeded.
     */
    override val sampleRate: Int get() = tts?.sampleRate() ?: 0

    override suspend fun load() {
        // Fast path without the lock. The second null check inside the mutex stops two concurrent
        // loads from both building an engine.
        if (tts != null) return
        withContext(Dispatchers.Default) {
            mutex.withLock {
                if (tts == null) {
                    val missing = bundle.missingFiles
                    require(missing.isEmpty()) {
                        "Modèle ${bundle.backend.label} incomplet, fichiers manquants : ${missing.joinToString()}"
                    }
                    val vits = OfflineTtsVitsModelConfig(
                        model = bundle.file(bundle.backend.modelFile).absolutePath,
                        tokens = bundle.file("tokens.txt").absolutePath,
                        dataDir = bundle.dataDir.absolutePath,
                    )
                    val modelConfig = OfflineTtsModelConfig(vits = vits, numThreads = numThreads)
                    tts = OfflineTts(config = OfflineTtsConfig(model = modelConfig, maxNumSentences = 1))
                    Log.i(TAG, "${bundle.backend.label} chargé, threads=$numThreads, ${sampleRate} Hz")
                }
            }
        }
    }

    override fun synthesize(phrase: String): Flow<AudioFrame> = synthesize(phrase, false)

    override fun synthesize(phrase: String, accentue: Boolean): Flow<AudioFrame> = flow {
        // This check runs when the flow is collected, not when synthesize is called, so a flow
        // built before load works if load has finished by collection time.
        val voice = tts ?: throw TtsNotReadyException("Le modèle TTS n'est pas chargé")
        val text = phrase.trim()
        // A blank phrase completes the flow without emitting any frames.
        if (text.isEmpty()) return@flow
        // Une phrase accentuée est dite plus lentement et plus fort.
        val vitesse = if (accentue) speed * EMPHASIS_SPEED_FACTOR else speed
        // The shared mutex lets only one generate call use the native engine at a time, and it
        // also keeps a concurrent load from running during one. The work runs on
        // Dispatchers.Default so the collector's thread isn't blocked.
        val audio = mutex.withLock {
            // release takes the mutex too; an engine released before this point is not used.
            if (tts !== voice) throw TtsNotReadyException("Le modèle TTS n'est pas chargé")
            withContext(Dispatchers.Default) { voice.generate(text = text, sid = 0, speed = vitesse) }
        }
        val gain = if (accentue) EMPHASIS_GAIN else 1.0f
        val rate = audio.sampleRate
        val samples = audio.samples
        // One frame is rate / 50 samples; at 22050 Hz that is 441 samples, about 20 ms. The floor
        // of 1 keeps the loop advancing if the rate is below 50.
        val step = (rate / FRAMES_PER_SECOND).coerceAtLeast(1)
        var index = 0
        while (index < samples.size) {
            // The last frame holds whatever is left and may be shorter than step.
            val end = (index + step).coerceAtMost(samples.size)
            emit(toFrame(samples, index, end, rate, gain))
            index = end
        }
    }

    override fun release() {
        // Under the mutex, so the engine is never freed during a generate call.
        runBlocking {
            mutex.withLock {
                val voice = tts ?: return@withLock
                tts = null
                runCatching { voice.release() }
            }
        }
    }

    private fun toFrame(samples: FloatArray, start: Int, end: Int, rate: Int, gain: Float = 1.0f): AudioFrame {
        val count = end - start
        val pcm16 = ShortArray(count) { i ->
            val clamped = (samples[start + i] * gain).coerceIn(-1f, 1f)
            (MAX_AMPLITUDE * clamped).toInt().toShort()
        }
        return AudioFrame(samples = pcm16, sampleRate = rate, channels = 1)
    }

    companion object {
        const val EMPHASIS_GAIN = 1.15f
        const val EMPHASIS_SPEED_FACTOR = 0.85f
        private const val FRAMES_PER_SECOND = 50 // trames de ≈20 ms
        private const val MAX_AMPLITUDE = 32767.0f
        private const val TAG = "SherpaTextToSpeech"
    }
}
