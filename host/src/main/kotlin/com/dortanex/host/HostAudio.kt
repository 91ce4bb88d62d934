package com.dortanex.host

import android.content.Context
import android.media.AudioRecord
import android.os.SystemClock
import com.dortanex.android.speech.SherpaTextToSpeech
import com.dortanex.android.speech.TtsModelStore
import com.dortanex.core.MonoAudio
import com.dortanex.core.PcmWav
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.WeakHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowAudioTrack

/**
 * The host's microphone and loudspeaker: AudioRecord reads the WAV files queued by [feed] (then
 * silence) at the pace of the main looper's clock (see [awaitClock]); what the app plays through
 * AudioTrack is kept until [save] writes it to a WAV file. Needs [ShadowPcmAudioTrack] among the shadows.
 */
object HostAudio {
    private val pending = ConcurrentLinkedQueue<MonoAudio>()
    private val played = ByteArrayOutputStream()
    private var playedRate = 0
    private val microphones = WeakHashMap<AudioRecord, Microphone>()

    fun install() {
        // The provider is asked at each read: each record keeps its own position in the audio.
        ShadowAudioRecord.setSourceProvider { record ->
            synchronized(microphones) { microphones.getOrPut(record) { Microphone(record.sampleRate) } }
        }
        ShadowAudioTrack.addAudioDataListener { _, data, format ->
            synchronized(played) {
                if (playedRate == 0) playedRate = format.sampleRate
                // Mono 16-bit at the first rate heard; other output is left out of the recording.
                if (format.sampleRate == playedRate && format.channelCount == 1) played.write(data)
            }
        }
    }

    /** The microphone hears [wav] next. */
    fun feed(wav: File) {
        pending += PcmWav.read(wav.readBytes())
    }

    /** Writes what the app played since the start or the last save; returns its seconds and peak (0..1). */
    fun save(file: File): Pair<Float, Float> {
        val (bytes, rate) = synchronized(played) { (played.toByteArray() to playedRate).also { played.reset() } }
        val samples = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
        var peak = 0
        while (samples.hasRemaining()) peak = maxOf(peak, kotlin.math.abs(samples.get().toInt()))
        writeWav(file, bytes, rate.coerceAtLeast(1))
        return bytes.size / 2f / rate.coerceAtLeast(1) to peak / 32768f
    }

    /** Says [text] with the app's voice (its TTS bundle in the files dir) into [file]. */
    fun say(context: Context, text: String, file: File) {
        val bundle = checkNotNull(TtsModelStore.best(context)) { "no TTS bundle in the app's files" }
        val tts = SherpaTextToSpeech(bundle)
        val frames = runBlocking { tts.load(); tts.synthesize(text).toList() }
        val samples = frames.flatMap { it.samples.asList() }
        val pcm = ByteBuffer.allocate(samples.size * 2).order(ByteOrder.LITTLE_ENDIAN)
        samples.forEach { pcm.putShort(it) }
        writeWav(file, pcm.array(), tts.sampleRate)
        tts.release()
    }

    private fun writeWav(file: File, pcm: ByteArray, rate: Int) {
        val header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
        header.put("RIFF".toByteArray()).putInt(36 + pcm.size).put("WAVEfmt ".toByteArray())
        header.putInt(16).putShort(1).putShort(1).putInt(rate).putInt(rate * 2).putShort(2).putShort(16)
        header.put("data".toByteArray()).putInt(pcm.size)
        file.absoluteFile.parentFile?.mkdirs()
        file.outputStream().use { it.write(header.array()); it.write(pcm) }
    }

    /** One AudioRecord's source: the queued recordings at the record's rate, then silence. */
    private class Microphone(private val rate: Int) : ShadowAudioRecord.AudioRecordSource {
        private var current = ShortArray(0)
        private var position = 0
        private var heardUntil = 0L

        override fun readInShortArray(audioData: ShortArray, offsetInShorts: Int, sizeInShorts: Int, isBlocking: Boolean): Int {
            for (i in 0 until sizeInShorts) {
                if (position == current.size) next()
                audioData[offsetInShorts + i] = if (position < current.size) current[position++] else 0
            }
            heardUntil = maxOf(heardUntil, SystemClock.uptimeMillis()) + sizeInShorts * 1000L / rate.coerceAtLeast(1)
            awaitClock(heardUntil)
            return sizeInShorts
        }

        private fun next() {
            val audio = pending.poll() ?: return
            val resampled = PcmWav.decodeToMono(audio, rate).samples
            current = ShortArray(resampled.size) { (resampled[it] * 32767f).toInt().coerceIn(-32768, 32767).toShort() }
            position = 0
        }
    }
}
