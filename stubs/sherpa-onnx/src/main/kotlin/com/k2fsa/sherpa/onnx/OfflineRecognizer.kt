// Stand-in for the sherpa-onnx library, written for this project: no native code, no model is read.
package com.k2fsa.sherpa.onnx

import kotlin.math.sqrt

class OfflineRecognizerResult(
    val text: String,
    /** Empty: the stand-in detects no language. */
    val lang: String,
)

/** Audio handed to one decode. */
class OfflineStream {
    internal var samples = FloatArray(0)
    internal var sampleRate = 0
    internal var result = OfflineRecognizerResult("", "")

    fun acceptWaveform(samples: FloatArray, sampleRate: Int) {
        this.samples += samples
        this.sampleRate = sampleRate
    }

    fun release() {
        samples = FloatArray(0)
    }
}

/**
 * Reads back the tones of the stand-in [OfflineTts] (see [ToneCode]) at the stream's own sample
 * rate: the audio is cut into bursts at its silences, and a burst counts as a character only when
 * one tone of the alphabet holds most of its energy. Silence and noise give "".
 * The model files set in the config are only checked to exist.
 */
class OfflineRecognizer(config: OfflineRecognizerConfig) {

    init {
        val model = config.modelConfig
        val paths = listOf(
            model.nemo.model, model.tokens,
            model.qwen3Asr.convFrontend, model.qwen3Asr.encoder, model.qwen3Asr.decoder,
        ).filter { it.isNotEmpty() }
        require(paths.isNotEmpty()) { "No model set in OfflineModelConfig" }
        paths.forEach { ToneCode.requireFile(it) }
        if (model.qwen3Asr.tokenizer.isNotEmpty()) {
            ToneCode.requireFile(model.qwen3Asr.tokenizer, directory = true)
        }
    }

    fun createStream(): OfflineStream = OfflineStream()

    fun decode(stream: OfflineStream) {
        val symbols = bursts(stream.samples, stream.sampleRate).mapNotNull { (from, to) ->
            symbolOf(stream.samples, from, to, stream.sampleRate)
        }
        stream.result = OfflineRecognizerResult(ToneCode.decode(symbols), "")
    }

    fun getResult(stream: OfflineStream): OfflineRecognizerResult = stream.result

    fun release() {}

    /** Sample ranges of the loud stretches, frame by frame (4 ms), inner edges trimmed. */
    private fun bursts(samples: FloatArray, rate: Int): List<Pair<Int, Int>> {
        val frame = (rate * FRAME_S).toInt().coerceAtLeast(1)
        val levels = DoubleArray(samples.size / frame) { i ->
            var sum = 0.0
            for (n in i * frame until (i + 1) * frame) sum += samples[n] * samples[n]
            sqrt(sum / frame)
        }
        val peak = levels.maxOrNull() ?: return emptyList()
        if (peak < SILENCE_RMS) return emptyList()
        val floor = peak * ON_SHARE
        val bursts = mutableListOf<Pair<Int, Int>>()
        var i = 0
        while (i < levels.size) {
            if (levels[i] < floor) { i++; continue }
            val first = i
            while (i < levels.size && levels[i] >= floor) i++
            // The first and last frames hold the tone's fades; they are left out when the burst
            // is long enough.
            if (i - first >= MIN_FRAMES) {
                val trim = if (i - first > 4) 1 else 0
                bursts += (first + trim) * frame to (i - trim) * frame
            }
        }
        return bursts
    }

    private fun symbolOf(samples: FloatArray, from: Int, to: Int, rate: Int): Int? {
        var best = -1
        var bestShare = 0.0
        for (index in ToneCode.ALPHABET.indices) {
            val hz = ToneCode.frequency(index)
            if (hz >= rate / 2.0) break
            val share = ToneCode.toneShare(samples, from, to, hz, rate)
            if (share > bestShare) {
                best = index
                bestShare = share
            }
        }
        return best.takeIf { bestShare >= MIN_TONE_SHARE }
    }

    private companion object {
        const val FRAME_S = 0.004
        const val SILENCE_RMS = 0.002
        const val ON_SHARE = 0.25
        const val MIN_FRAMES = 3
        const val MIN_TONE_SHARE = 0.5
    }
}
