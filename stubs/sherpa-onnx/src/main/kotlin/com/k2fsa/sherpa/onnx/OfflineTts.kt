// Stand-in for the sherpa-onnx library, written for this project: no native code, no model is read.
package com.k2fsa.sherpa.onnx

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

class GeneratedAudio(
    val samples: FloatArray,
    val sampleRate: Int,
)

/**
 * A "voice" that says each character of the text as one short tone (see [ToneCode]), with a
 * short silence between characters, so that the stand-in [OfflineRecognizer] can read it back.
 * The model files are only checked to exist.
 */
class OfflineTts(config: OfflineTtsConfig) {

    init {
        ToneCode.requireFile(config.model.vits.model)
        ToneCode.requireFile(config.model.vits.tokens)
        ToneCode.requireFile(config.model.vits.dataDir, directory = true)
    }

    fun sampleRate(): Int = SAMPLE_RATE

    /** [speed] above 1 shortens the tones and gaps; there is one voice, whatever [sid]. */
    fun generate(text: String, sid: Int, speed: Float): GeneratedAudio {
        val pace = if (speed > 0f) speed.toDouble() else 1.0
        val tone = (SAMPLE_RATE * maxOf(TONE_S / pace, MIN_TONE_S)).toInt()
        val gap = (SAMPLE_RATE * maxOf(GAP_S / pace, MIN_GAP_S)).toInt()
        val edge = (SAMPLE_RATE * EDGE_S).toInt()
        val fade = (SAMPLE_RATE * FADE_S).toInt()
        val symbols = ToneCode.encode(text)
        val samples = FloatArray(2 * edge + symbols.size * (tone + gap))
        var offset = edge
        for (symbol in symbols) {
            val w = 2 * PI * ToneCode.frequency(symbol) / SAMPLE_RATE
            for (n in 0 until tone) {
                // Raised-cosine fades keep the tone edges free of clicks.
                val ramp = minOf(n, tone - 1 - n)
                val envelope = if (ramp < fade) 0.5 * (1 - cos(PI * ramp / fade)) else 1.0
                samples[offset + n] = (AMPLITUDE * envelope * sin(w * n)).toFloat()
            }
            offset += tone + gap
        }
        return GeneratedAudio(samples, SAMPLE_RATE)
    }

    fun release() {}

    private companion object {
        const val SAMPLE_RATE = 22050
        const val AMPLITUDE = 0.5
        const val TONE_S = 0.05
        const val GAP_S = 0.015
        const val MIN_TONE_S = 0.02
        const val MIN_GAP_S = 0.008
        const val EDGE_S = 0.05
        const val FADE_S = 0.003
    }
}
