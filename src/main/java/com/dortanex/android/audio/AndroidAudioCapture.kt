/*
 * Records mono 16-bit PCM from the microphone and exposes it as a cold Flow of AudioFrame objects.
 * Each collection of frames() creates its own AudioRecord and its own echo-cancelling and
 * noise-suppression effects on that record's session. It then reads fixed-size frames in a loop
 * until the collector's coroutine is cancelled or a read fails. Setup failures close the flow with
 * MicrophoneUnavailableException. The finally block always stops and releases the recorder and its
 * effects.
 */
package com.dortanex.android.audio

import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.media.audiofx.AcousticEchoCanceler
import android.media.audiofx.AudioEffect
import android.media.audiofx.NoiseSuppressor
import android.util.Log
import com.dortanex.core.AudioCapture
import com.dortanex.core.AudioFrame
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.isActive

/**
 * Implémentation Android de [AudioCapture] via [AudioRecord] (source VOICE_RECOGNITION),
 * avec annulation d'écho (AEC) et suppression de bruit (NS) plate-forme si disponibles.
 *
 * Émet des trames mono de [frameMillis] ms au [sampleRate] demandé. La collecte tourne sur
 * [Dispatchers.IO] et s'arrête proprement à l'annulation de la collecte (finally).
 */
class AndroidAudioCapture(
    private val sampleRate: Int = 16_000,
    private val frameMillis: Int = 32,
) : AudioCapture {

    override fun frames(): Flow<AudioFrame> = callbackFlow {
        // With the defaults, 16000 * 32 / 1000 gives 512 samples per frame. coerceAtLeast(1) keeps
        // a very low rate or duration from producing an empty frame buffer.
        val samplesPerFrame = (sampleRate * frameMillis / 1000).coerceAtLeast(1)
        val minBuffer = AudioRecord.getMinBufferSize(
            sampleRate,
            AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT,
        )
        // getMinBufferSize returns a negative error code for an unsupported rate or format, so
        // nothing is allocated in that case.
        if (minBuffer <= 0) {
            close(MicrophoneUnavailableException("AudioRecord refuse $sampleRate Hz (code $minBuffer)"))
            return@callbackFlow
        }
        // Gives the recorder room for four frames of 2-byte samples, for example 512 * 2 * 4 =
        // 4096 bytes, unless the platform minimum is larger.
        val bufferBytes = maxOf(minBuffer, samplesPerFrame * 2 * 4)
        val record =
            try {
                AudioRecord(
                    MediaRecorder.AudioSource.VOICE_RECOGNITION,
                    sampleRate,
                    AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT,
                    bufferBytes,
                )
            } catch (security: SecurityException) {
                close(MicrophoneUnavailableException("Permission microphone refusée", security))
                return@callbackFlow
            } catch (invalid: IllegalArgumentException) {
                close(MicrophoneUnavailableException("Paramètres audio invalides", invalid))
                return@callbackFlow
            }
        // A constructed recorder can still be unusable. It is released here because the finally
        // block below does not cover this path.
        if (record.state != AudioRecord.STATE_INITIALIZED) {
            record.release()
            close(MicrophoneUnavailableException("Initialisation AudioRecord impossible"))
            return@callbackFlow
        }

        // Effects are attached before recording starts, and they are released in the finally block
        // together with the recorder.
        val effects = attachAudioEffects(record.audioSessionId)
        val buffer = ShortArray(samplesPerFrame)
        try {
            record.startRecording()
            // This early return still runs the finally block, so the recorder and effects are
            // freed.
            if (record.recordingState != AudioRecord.RECORDSTATE_RECORDING) {
                close(MicrophoneUnavailableException("Démarrage de l'enregistrement impossible"))
                return@callbackFlow
            }
            Log.i(TAG, "Capture $sampleRate Hz mono, trames de $samplesPerFrame échantillons")
            while (isActive) {
                val read = record.read(buffer, 0, samplesPerFrame)
                when {
                    // The buffer is reused on every read, so each emitted frame gets its own copy.
                    // trySend does not suspend, so a frame may be dropped if the channel cannot
                    // accept it.
                    read == samplesPerFrame -> trySend(AudioFrame(buffer.copyOf(), sampleRate))
                    // A short read emits only the samples actually read. A read of 0 emits nothing
                    // and the loop continues.
                    read > 0 -> trySend(AudioFrame(buffer.copyOf(read), sampleRate))
                    read < 0 -> {
                        close(MicrophoneUnavailableException("Lecture audio échouée (code $read)"))
                        return@callbackFlow
                    }
                }
            }
        } finally {
            // stop() and effect release are wrapped in runCatching so that a failure there cannot
            // skip the final record.release().
            runCatching { record.stop() }
            effects.forEach { runCatching { it.release() } }
            record.release()
        }
        // Reached only when the loop ends through cancellation. callbackFlow requires awaitClose
        // here, but no cleanup remains to do.
        awaitClose { /* rien : nettoyage déjà fait dans finally */ }
    }.flowOn(Dispatchers.IO)

    /** Accroche AEC/NS si disponibles, sinon journalise l'absence. */
    private fun attachAudioEffects(sessionId: Int): List<AudioEffect> {
        // Each effect is optional. A created effect is kept even if enabling it fails. A null from
        // create, or an exception, only adds nothing and logs a warning.
        val attached = mutableListOf<AudioEffect>()
        if (AcousticEchoCanceler.isAvailable()) {
            runCatching {
                AcousticEchoCanceler.create(sessionId)?.let {
                    runCatching { it.enabled = true }
                    attached.add(it)
                    Log.i(TAG, "Cancellation d'écho activée")
                }
            }.onFailure { Log.w(TAG, "AEC indisponible : ${it.message}") }
        } else {
            Log.w(TAG, "AEC non disponible sur ce périphérique")
        }
        if (NoiseSuppressor.isAvailable()) {
            runCatching {
                NoiseSuppressor.create(sessionId)?.let {
                    runCatching { it.enabled = true }
                    attached.add(it)
                    Log.i(TAG, "Suppression de bruit activée")
                }
            }.onFailure { Log.w(TAG, "NS indisponible : ${it.message}") }
        } else {
            Log.w(TAG, "Suppression de bruit non disponible sur ce périphérique")
        }
        return attached
    }

    companion object {
        private const val TAG = "AndroidAudioCapture"
    }
}
