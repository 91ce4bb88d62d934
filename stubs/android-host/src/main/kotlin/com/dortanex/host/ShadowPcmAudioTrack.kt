// Stand-in of a device's audio output for running under Robolectric.
package com.dortanex.host

import android.media.AudioTrack
import android.os.SystemClock
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowAudioTrack

/**
 * Robolectric's AudioTrack shadow takes byte writes only: a write of 16-bit samples from a short
 * array returns 0 and reaches no listener. This shadow passes such writes on as bytes (little
 * endian), so the listeners of [ShadowAudioTrack.addAudioDataListener] get them, and blocks until
 * the samples written have had the time to play, as a streaming track on a device does; the time is
 * the main looper's clock ([SystemClock.uptimeMillis], which runs as the looper is idled). Use it with
 * `@Config(shadows = [ShadowPcmAudioTrack::class])`.
 */
@Implements(AudioTrack::class)
class ShadowPcmAudioTrack : ShadowAudioTrack() {
    @RealObject
    private lateinit var track: AudioTrack
    private var playedUntil = 0L

    @Implementation
    protected fun native_write_short(audioData: ShortArray, offsetInShorts: Int, sizeInShorts: Int, format: Int, isBlocking: Boolean): Int {
        val bytes = ByteBuffer.allocate(sizeInShorts * 2).order(ByteOrder.LITTLE_ENDIAN)
        bytes.asShortBuffer().put(audioData, offsetInShorts, sizeInShorts)
        val written = native_write_byte(bytes.array(), 0, sizeInShorts * 2, format, isBlocking)
        if (written < 0) return written
        val frames = sizeInShorts / track.channelCount.coerceAtLeast(1)
        playedUntil = maxOf(playedUntil, SystemClock.uptimeMillis()) + frames * 1000L / track.sampleRate.coerceAtLeast(1)
        awaitClock(playedUntil)
        return written / 2
    }
}

/** Blocks the calling (background) thread until the main looper's clock reaches [uptimeMillis]. */
fun awaitClock(uptimeMillis: Long) {
    while (SystemClock.uptimeMillis() < uptimeMillis) Thread.sleep(2)
}
