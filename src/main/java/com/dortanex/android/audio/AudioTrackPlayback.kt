/*
 * Plays 16-bit PCM frames through one streaming AudioTrack, writing each frame on the IO
 * dispatcher in call order. trackFor reuses the track while the sample rate and channel count stay
 * the same, and builds a new one when either changes. stop releases the track so the next frame
 * starts a fresh one; both take the object's lock.
 */
package com.dortanex.android.audio

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import com.dortanex.core.AudioFrame
import com.dortanex.core.AudioPlayback
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Sortie audio sur AudioTrack en mode flux : les trames sont écrites dans l'ordre d'appel. La piste
 * est recréée quand la fréquence ou le nombre de canaux change.
 */
class AudioTrackPlayback : AudioPlayback {
    private var track: AudioTrack? = null
    /**
     * Sample rate and channel count of track; null whenever track is null.
     */
    private var format: Pair<Int, Int>? = null

    /** Volume de la voix, de 0 à 1. */
    @Volatile
    var volume: Float = 1f
        set(value) {
            // Out-of-range values are clamped, so 1.5 becomes 1 and -0.2 becomes 0.
            field = value.coerceIn(0f, 1f)
            track?.setVolume(field)
        }

    override suspend fun play(frame: AudioFrame) = withContext(Dispatchers.IO) {
        // Empty frames and non-positive rates return before any track is built.
        if (frame.samples.isEmpty() || frame.sampleRate <= 0) return@withContext
        val output = synchronized(this@AudioTrackPlayback) { trackFor(frame.sampleRate, frame.channels) }
        output.write(frame.samples, 0, frame.samples.size)
        Unit
    }

    override fun stop() {
        synchronized(this) {
            track?.run {
                // pause, flush and stop can throw on a track in the wrong state; the catch keeps
                // release running.
                runCatching { pause(); flush(); stop() }
                release()
            }
            track = null
            format = null
        }
    }

    private fun trackFor(sampleRate: Int, channels: Int): AudioTrack {
        val current = track
        if (current != null && format == sampleRate to channels) return current
        current?.release()
        // Any channel count other than 2 gets the mono mask.
        val mask = if (channels == 2) AudioFormat.CHANNEL_OUT_STEREO else AudioFormat.CHANNEL_OUT_MONO
        val minBuffer = AudioTrack.getMinBufferSize(sampleRate, mask, AudioFormat.ENCODING_PCM_16BIT)
        // The buffer holds at least 200 ms: at 24000 Hz mono, 24000 / 5 * 2 * 1 = 9600 bytes,
        // unless the minimum size is larger.
        return AudioTrack.Builder()
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ASSISTANT)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build(),
            )
            .setAudioFormat(
                AudioFormat.Builder()
                    .setSampleRate(sampleRate)
                    .setChannelMask(mask)
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .build(),
            )
            .setBufferSizeInBytes(maxOf(minBuffer, sampleRate / 5 * 2 * channels))
            .setTransferMode(AudioTrack.MODE_STREAM)
            .build()
            .also {
                it.setVolume(volume)
                it.play()
                track = it
                format = sampleRate to channels
            }
    }
}
