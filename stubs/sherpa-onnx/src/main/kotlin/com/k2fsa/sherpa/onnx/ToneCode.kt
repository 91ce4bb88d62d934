// Stand-in for the sherpa-onnx library, written for this project: no native code, no model is read.
package com.k2fsa.sherpa.onnx

import java.io.File
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

/**
 * The code shared by the stand-in [OfflineTts] and [OfflineRecognizer]: each symbol of [ALPHABET]
 * is one pure tone, [BASE_HZ] + index × [STEP_HZ] (400 Hz to about 4.3 kHz, far below the Nyquist
 * frequency of 16 kHz audio). An upper-case letter is [SHIFT] followed by its lower-case form.
 */
internal object ToneCode {
    const val SHIFT = '\u0000'
    const val ALPHABET = "\u0000 abcdefghijklmnopqrstuvwxyz0123456789" +
        "àâäçéèêëîïôöùûüÿœæ" +
        ".,;:!?'’\"«»-–—…()[]/&%+=@€$*#°_<>"
    const val BASE_HZ = 400.0
    const val STEP_HZ = 40.0

    fun frequency(index: Int): Double = BASE_HZ + index * STEP_HZ

    /**
     * The symbol indices of [text]; whitespace becomes a space, other unknown characters are
     * dropped.
     */
    fun encode(text: String): List<Int> = buildList {
        for (c in text) {
            val ch = if (c.isWhitespace()) ' ' else c
            val index = ALPHABET.indexOf(ch)
            val lower = ch.lowercaseChar()
            when {
                index > 0 -> add(index)
                lower != ch && lower.uppercaseChar() == ch && ALPHABET.indexOf(lower) > 0 -> {
                    add(0)
                    add(ALPHABET.indexOf(lower))
                }
            }
        }
    }

    fun decode(indices: List<Int>): String = buildString {
        var shift = false
        for (index in indices) {
            if (index == 0) {
                shift = true
                continue
            }
            val c = ALPHABET[index]
            append(if (shift) c.uppercaseChar() else c)
            shift = false
        }
    }

    /**
     * Power of [samples] at [hz] (Goertzel), as a share of the signal's energy: about 1 for a
     * pure tone at that frequency, near 0 for white noise or another tone.
     */
    fun toneShare(samples: FloatArray, from: Int, to: Int, hz: Double, sampleRate: Int): Double {
        val w = 2 * PI * hz / sampleRate
        val coeff = 2 * cos(w)
        var s1 = 0.0
        var s2 = 0.0
        var energy = 0.0
        for (n in from until to) {
            val x = samples[n].toDouble()
            val s0 = x + coeff * s1 - s2
            s2 = s1
            s1 = s0
            energy += x * x
        }
        val real = s1 - s2 * cos(w)
        val imag = s2 * sin(w)
        val count = to - from
        if (energy <= 0.0 || count == 0) return 0.0
        return (real * real + imag * imag) / (energy * count / 2)
    }

    /** What a native engine would do first: refuse a model path that names no file. */
    fun requireFile(path: String, directory: Boolean = false) {
        val file = File(path)
        require(if (directory) file.isDirectory else file.isFile) { "Model file not found: $path" }
    }
}
