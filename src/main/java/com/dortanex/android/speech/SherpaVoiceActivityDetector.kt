package com.dortanex.android.speech

import android.util.Log
import com.k2fsa.sherpa.onnx.SileroVadModelConfig
import com.k2fsa.sherpa.onnx.SpeechSegment
import com.k2fsa.sherpa.onnx.Vad
import com.k2fsa.sherpa.onnx.VadModelConfig
import java.io.File

/**
 * Détecte, dans le flux micro (16 kHz, float), les **tours de parole** via le VAD
 * Silero embarqué dans sherpa-onnx. Renvoie chaque énoncé complet, prêt à être
 * reconnu par l'ASR du noyau.
 */
class SherpaVoiceActivityDetector(
    private val vadModel: File,
    private val sampleRate: Int = 16000,
    /** Seuil de probabilité de voix (Silero). */
    private val threshold: Float = 0.5f,
    /** Silence final qui clôt une phrase (s). */
    private val minSilenceDuration: Float = 0.6f,
    /** Durée minimale d'un segment valide (s). */
    private val minSpeechDuration: Float = 0.2f,
    /** Durée max d'un tour (s). */
    private val maxSpeechDuration: Float = 30f,
    private val numThreads: Int = 1,
) {
    private var vad: Vad? = null
    private val window = FloatArray(WINDOW_SIZE)
    private var filled = 0

    val isLoaded: Boolean get() = vad != null

    fun load() {
        if (vad != null) return
        // A missing model file throws here, leaving vad null so load can be retried.
        require(vadModel.isFile) { "Modèle VAD introuvable : ${vadModel.absolutePath}" }
        val config = VadModelConfig(
            sileroVad = SileroVadModelConfig(
                model = vadModel.absolutePath,
                threshold = threshold,
                minSilenceDuration = minSilenceDuration,
                minSpeechDuration = minSpeechDuration,
                windowSize = WINDOW_SIZE,
                maxSpeechDuration = maxSpeechDuration,
            ),
            sampleRate = sampleRate,
            numThreads = numThreads,
        )
        vad = Vad(config = config)
        Log.i(TAG, "Silero VAD chargé (fenêtre=$WINDOW_SIZE, silence=${minSilenceDuration}s)")
    }

    /** Injecte un bloc audio (float 16 kHz) ; renvoie les énoncés complets détectés. */
    fun push(samples: FloatArray): List<FloatArray> {
        // Before load, or after release, the input is dropped and no utterances are returned.
        val detector = vad ?: return emptyList()
        val utterances = mutableListOf<FloatArray>()
        var offset = 0
        while (offset < samples.size) {
            // Input of any length is split into fixed 512-sample windows, which is 32 ms at 16
            // kHz. A partial window stays in window/filled across push calls.
            val take = minOf(WINDOW_SIZE - filled, samples.size - offset)
            samples.copyInto(window, destinationOffset = filled, startIndex = offset, endIndex = offset + take)
            filled += take
            offset += take
            // An incomplete window waits for the next push and is not sent to the detector yet.
            if (filled < WINDOW_SIZE) continue

            detector.acceptWaveform(window)
            // The window array is reused, so filled is reset right after acceptWaveform receives
            // it.
            filled = 0
            drain(detector, utterances)
        }
        return utterances
    }

    /**
     * Clôt la session (fin de flux) et renvoie le premier énoncé encore tenu par
     * le VAD, s'il existe : [flush] force la sortie du tampon.
     */
    fun flush(): FloatArray? {
        val detector = vad ?: return null
        // The partial window goes to the detector first, and is cleared for the next session.
        if (filled > 0) detector.acceptWaveform(window.copyOf(filled))
        filled = 0
        detector.flush()
        val utterances = mutableListOf<FloatArray>()
        drain(detector, utterances)
        return utterances.firstOrNull()
    }

    fun reset() {
        // Drops the partial window so earlier audio isn't prepended to the next session.
        filled = 0
        vad?.reset()
    }

    fun release() {
        vad?.release()
        vad = null
        filled = 0
    }

    private fun drain(detector: Vad, utterances: MutableList<FloatArray>) {
        while (!detector.empty()) {
            val segment = detector.front()
            // Every segment is popped, but segments with no samples are not returned.
            if (segment.samples.isNotEmpty()) utterances.add(segment.samples)
            detector.pop()
        }
    }

    companion object {
        private const val TAG = "SherpaVoiceDetector"
        const val WINDOW_SIZE = 512
    }
}
