/*
 * Parses a RIFF/WAVE byte array holding 16-bit PCM into one float channel, and linearly resamples
 * such a signal to another rate. read walks the chunks after the 12-byte header, keeping the
 * format fields and the data position, validates them, then averages each frame's channels into
 * one value in [-1, 1). resample, and decodeToMono which only forwards to it, return a new
 * MonoAudio at the target rate. The little-endian helpers ascii, readShort and readInt serve read,
 * and no state is kept between calls.
 */
package com.dortanex.core

import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceAtMost

/**
 * Lecture de fichiers WAV (PCM 16 bits) en pur Kotlin : mixage des canaux
 * en mono et rééchantillonnage linéaire.
 */
object PcmWav {

    /**
     * The header is "RIFF", a 4-byte size that is never read, then "WAVE", so chunk scanning
     * starts at byte 12.
     */
    private const val HEADER_BYTES = 12
    private const val FORMAT_PCM = 1
    private const val FORMAT_EXTENSIBLE = 0xFFFE

    fun read(bytes: ByteArray): MonoAudio {
        // This guard keeps the reads of bytes 0 to 11 below in bounds.
        if (bytes.size < HEADER_BYTES) throw IllegalArgumentException("Fichier WAV trop court : ${bytes.size} octets")
        val riff = ascii(bytes, 0, 4)
        val wave = ascii(bytes, 8, 4)
        if (riff != "RIFF" || wave != "WAVE") throw IllegalArgumentException("En-tête WAV invalide (RIFF/WAVE attendu)")

        var offset = HEADER_BYTES
        var sampleRate = 0
        var channels = 0
        var bitsPerSample = 0
        var audioFormat = 0
        // -1 means no data chunk was seen. If a chunk id repeats, the last one wins, for 'fmt ' as
        // for 'data'.
        var dataOffset = -1
        var dataLength = 0
        // Each chunk needs 8 bytes for its id and size, so a shorter trailing fragment is ignored.
        while (offset + 8 <= bytes.size) {
            val chunkId = ascii(bytes, offset, 4)
            // Masked into a Long, so a declared size of 2^31 or more stays positive instead of
            // becoming a negative offset.
            val chunkSize = readInt(bytes, offset + 4).toLong() and 0xFFFFFFFFL
            val chunkBody = offset + 8
            if (chunkId == "fmt ") {
                // Only the first 16 body bytes are read, since bitsPerSample sits at offset 14.
                if (chunkBody + 16 > bytes.size) throw IllegalArgumentException("Chunk 'fmt ' tronqué")
                // Unsigned, so the extensible tag reads 0xFFFE and not -2.
                audioFormat = readShort(bytes, chunkBody) and 0xFFFF
                channels = readShort(bytes, chunkBody + 2)
                sampleRate = readInt(bytes, chunkBody + 4)
                bitsPerSample = readShort(bytes, chunkBody + 14)
            } else if (chunkId == "data") {
                dataOffset = chunkBody
                // Clamps the declared size to the bytes actually present, so a truncated file
                // still decodes. For example, 1000 declared with 600 bytes left gives 600.
                dataLength = chunkSize.coerceAtMost((bytes.size - chunkBody).toLong()).coerceAtLeast(0L).toInt()
            }
            // Odd sizes skip one pad byte: a 3-byte body moves the offset by 8 + 3 + 1 = 12. The
            // sum is a Long and is clamped to the array size, so an oversized chunk ends the loop.
            offset = (chunkBody + chunkSize + (chunkSize and 1L)) // chunks alignés sur 2
                .coerceAtMost(bytes.size.toLong()).toInt()
        }
        if (dataOffset < 0) throw IllegalArgumentException("Chunk 'data' absent du WAV")
        // These checks run only after the whole scan, so 'fmt ' may come before or after 'data'.
        if (audioFormat != FORMAT_PCM && audioFormat != FORMAT_EXTENSIBLE) {
            throw IllegalArgumentException("WAV non PCM (format=$audioFormat)")
        }
        if (bitsPerSample != 16) throw IllegalArgumentException("WAV 16 bits attendu, reçu $bitsPerSample")
        if (channels < 1) throw IllegalArgumentException("Nombre de canaux invalide : $channels")
        if (sampleRate <= 0) throw IllegalArgumentException("Fréquence d'échantillonnage invalide : $sampleRate")

        // Conversion PCM16 → float, par trame (moyenne des canaux)
        val frameCount = dataLength / 2 / channels
        // Integer division drops a partial frame: 10 data bytes in stereo give 5 samples, then 2
        // frames, and the last sample is ignored.
        val mono = FloatArray(frameCount)
        var cursor = dataOffset
        for (i in 0 until frameCount) {
            var sum = 0f
            for (c in 0 until channels) {
                // Interleaved samples are read two bytes each. Dividing by 32768 maps -32768 to
                // -1.0 and 32767 to about 0.99997.
                sum += readShort(bytes, cursor).toFloat() / 32768f
                cursor += 2
            }
            // A left sample of 0.5 and a right sample of -0.5 average to 0.
            mono[i] = sum / channels
        }
        return MonoAudio(mono, sampleRate)
    }

    /** Rééchantillonnage linéaire. */
    fun resample(audio: MonoAudio, targetSampleRate: Int): MonoAudio {
        // Returns the same instance, unchanged, for an equal rate, an empty signal or a target of
        // zero or less.
        if (audio.sampleRate == targetSampleRate || audio.samples.isEmpty() || targetSampleRate <= 0) return audio
        // Input samples per output sample: 48000 to 16000 gives 3, so 480 input samples yield 160.
        val ratio = audio.sampleRate.toDouble() / targetSampleRate.toDouble()
        val outLength = (audio.samples.size / ratio).toInt().coerceAtLeast(1)
        val out = FloatArray(outLength)
        for (i in out.indices) {
            val position = i * ratio
            // Clamping both neighbours to the last index means the tail repeats the final sample
            // instead of reading past the end. At ratio 0.5 and i = 3, position 1.5 gives lower 1,
            // upper 2 and frac 0.5, the mean of the two.
            val lower = position.toInt().coerceAtMost(audio.samples.size - 1)
            val upper = (lower + 1).coerceAtMost(audio.samples.size - 1)
            val frac = (position - lower).toFloat()
            out[i] = audio.samples[lower] * (1f - frac) + audio.samples[upper] * frac
        }
        return MonoAudio(out, targetSampleRate)
    }

    /**
     * Channel mixing already happened in read, so this step only changes the rate.
     */
    fun decodeToMono(audio: MonoAudio, targetSampleRate: Int): MonoAudio = resample(audio, targetSampleRate)

    private fun ascii(bytes: ByteArray, offset: Int, length: Int): String {
        val sb = StringBuilder(length)
        // Each byte, masked to 0 to 255, becomes one char, so chunk ids compare as plain text.
        for (i in 0 until length) sb.append((bytes[offset + i].toInt() and 0xFF).toChar())
        return sb.toString()
    }

    private fun readShort(bytes: ByteArray, offset: Int): Int {
        val lo = bytes[offset].toInt() and 0xFF
        val hi = bytes[offset + 1].toInt() and 0xFF
        val value = (hi shl 8) or lo
        // Sign extension: 0x8000 gives -32768 and 0xFFFE gives -2.
        return if (value and 0x8000 != 0) value - 0x10000 else value
    }

    private fun readInt(bytes: ByteArray, offset: Int): Int {
        // Little-endian: bytes 0x44 0xAC 0x00 0x00 give 0xAC44 = 44100. A top byte of 0x80 or more
        // makes the result negative, which the caller masks back when it needs a size.
        return (bytes[offset].toInt() and 0xFF) or
            ((bytes[offset + 1].toInt() and 0xFF) shl 8) or
            ((bytes[offset + 2].toInt() and 0xFF) shl 16) or
            ((bytes[offset + 3].toInt() and 0xFF) shl 24)
    }
}
