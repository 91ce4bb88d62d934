package com.dortanex.android.speech

import android.util.Log
import com.dortanex.core.AudioCapture
import com.dortanex.core.DialogueEvent
import com.dortanex.core.SpeechToText
import java.util.concurrent.CancellationException
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.consumeAsFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Pipeline vocal continu.
 *
 * Le micro produit en continu des trames PCM 16 bits ; les trames sont
 * converties en nombres réels, segmentées par le détecteur d'activité vocale,
 * puis chaque segment assez fort est transcrit.
 *
 * Le texte transcrit est émis directement comme un
 * `DialogueEvent.TranscriptionFinal`. Un segment trop faible ou une
 * transcription vide est ignoré silencieusement.
 */
class DialogueVoicePipeline(
    private val capture: AudioCapture,
    private val detector: SherpaVoiceActivityDetector,
    private val speechToText: SpeechToText,
    private val isSpeaking: () -> Boolean = { false },
    private val onEvent: suspend (DialogueEvent) -> Unit
) {
    private var job: Job? = null

    /** Vrai si l'écoute continue est active. */
    val isRunning: Boolean
        get() = job?.isActive == true

    /** Démarre le pipeline vocal dans le scope fourni. */
    fun start(scope: CoroutineScope) {
        // A second start while running is ignored and does not reset the detector mid-stream.
        if (isRunning) return
        detector.reset()

        // Canal illimité : la capture n'attend jamais la segmentation ni la
        // transcription, et l'ordre des trames est conservé dans une seule file.
        val pendingFrames = Channel<FloatArray>(capacity = Channel.UNLIMITED)
        job = scope.launch {
            val captureJob = launch {
                try {
                    capture.frames().collect { frame ->
                        val floatSamples = frame.samples.toFloats()
                        if (floatSamples.isNotEmpty()) pendingFrames.send(floatSamples)
                    }
                } catch (error: CancellationException) {
                    // Rethrow cancellation so stop() or a cancelled scope ends this coroutine
                    // instead of being reported as a capture failure.
                    throw error
                } catch (error: Exception) {
                    Log.e(TAG, "Capture interrompue", error)
                    onEvent(DialogueEvent.Failure(error.message ?: "Capture audio échouée"))
                } finally {
                    // A capture that fails or ends closes the channel, so the consumer ends too.
                    pendingFrames.close()
                }
            }

            try {
                pendingFrames.consumeAsFlow().collect { frame ->
                    val segments = withContext(Dispatchers.Default) {
                        detector.push(frame)
                    }
                    segments.forEach { segment ->
                        handleSegment(segment)
                    }
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                Log.e(TAG, "Pipeline STT interrompu", error)
                onEvent(DialogueEvent.Failure(error.message ?: "Pipeline STT interrompu"))
            } finally {
                // Whether collection ends by error or cancellation, capture is cancelled and the
                // channel closed, so no frames are sent to a dead consumer.
                captureJob.cancel()
                pendingFrames.close()
            }
        }
    }

    /** Arrête l'écoute continue et réinitialise le détecteur. */
    fun stop() {
        job?.cancel()
        job = null
        detector.reset()
    }

    private suspend fun handleSegment(segment: FloatArray) {
        val peak = segment.peak()
        // Seuil plus élevé pendant que l'assistant parle, pour ne couper la parole que sur une voix nette.
        val threshold = if (isSpeaking()) BARGE_IN_PEAK else MINIMUM_PEAK
        Log.i(
            TAG,
            "Segment ${segment.size} échantillons, pic=${"%.4f".format(peak)} " +
                "seuil=${"%.4f".format(threshold)}"
        )
        if (peak < threshold) return
        // Only finished segments come from the detector, so start and stop are sent together,
        // after the speech has already ended.
        onEvent(DialogueEvent.SpeechStarted)
        onEvent(DialogueEvent.SpeechStopped)

        val result = try {
            speechToText.transcribe(segment, DETECTOR_SAMPLE_RATE)
        } catch (error: Exception) {
            Log.e(TAG, "Transcription échouée", error)
            onEvent(DialogueEvent.Failure(error.message ?: "Transcription échouée"))
            // A failed transcription drops only this segment; listening continues with the next
            // one.
            return
        }
        Log.i(
            TAG,
            "« ${result.text} » lang=${result.language} durée=${result.decodingMs} ms " +
                "RTF=${"%.3f".format(result.realTimeFactor)}"
        )

        // Si le moteur n'a rien décodé, on ne déclenche pas de tour du tout.
        if (result.text.isBlank()) return
        onEvent(DialogueEvent.TranscriptionFinal(result.text))
    }

    // Dividing by 32768 maps -32768 to exactly -1.0 and 32767 to just under 1.0.
    private fun ShortArray.toFloats(): FloatArray =
        FloatArray(size) { index -> this[index] / 32768f }

    // An empty segment has a peak of 0, which is below both thresholds, so it is dropped.
    private fun FloatArray.peak(): Float =
        fold(0f) { maximum, sample ->
            val value = abs(sample)
            if (value > maximum) value else maximum
        }

    companion object {
        private const val TAG = "DialogueVoicePipeline"
        private const val DETECTOR_SAMPLE_RATE = 16_000
        /**
         * Peaks are fractions of full scale: 0.01 is about 328 in 16-bit units, and 0.08 is about
         * 2621.
         */
        private const val MINIMUM_PEAK = 0.01f
        private const val BARGE_IN_PEAK = 0.08f
    }
}
