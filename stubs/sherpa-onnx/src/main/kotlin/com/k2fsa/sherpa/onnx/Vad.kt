// Stand-in for the sherpa-onnx library, written for this project: no native code, no model is read.
package com.k2fsa.sherpa.onnx

import kotlin.math.log10
import kotlin.math.sqrt

data class SileroVadModelConfig(
    val model: String,
    /** Speech when a window's level, mapped from -60..-20 dBFS onto 0..1, reaches it. */
    val threshold: Float,
    val minSilenceDuration: Float,
    val minSpeechDuration: Float,
    val windowSize: Int,
    val maxSpeechDuration: Float,
)

data class VadModelConfig(
    val sileroVad: SileroVadModelConfig,
    val sampleRate: Int,
    val numThreads: Int,
)

/** [start] is the index of the first sample since the last reset. */
class SpeechSegment(
    val start: Int,
    val samples: FloatArray,
)

/**
 * An energy detector in place of the Silero model: the audio is judged window by window
 * (windowSize samples). A segment opens on a loud window (with the window before it), closes after
 * minSilenceDuration of quiet windows or at maxSpeechDuration, and is kept when its speech lasts
 * at least minSpeechDuration. The model file is only checked to exist.
 */
class Vad(config: VadModelConfig) {
    private val silero = config.sileroVad
    private val window = silero.windowSize.coerceAtLeast(1)
    private val minSilence = (silero.minSilenceDuration * config.sampleRate).toInt()
    private val minSpeech = (silero.minSpeechDuration * config.sampleRate).toInt()
    private val maxSpeech = (silero.maxSpeechDuration * config.sampleRate).toInt()

    private val segments = ArrayDeque<SpeechSegment>()
    private var pending = FloatArray(0)
    private var previous = FloatArray(0)
    private var processed = 0
    private var current: MutableList<Float>? = null
    private var currentStart = 0
    /** Samples of [current] up to the end of its last loud window. */
    private var voicedEnd = 0
    private var voiced = 0
    private var quiet = 0

    init {
        ToneCode.requireFile(silero.model)
    }

    fun acceptWaveform(samples: FloatArray) {
        pending += samples
        var offset = 0
        while (pending.size - offset >= window) {
            process(pending.copyOfRange(offset, offset + window))
            offset += window
        }
        pending = pending.copyOfRange(offset, pending.size)
    }

    /** Closes the open segment, with the samples short of a window. */
    fun flush() {
        current?.let { segment ->
            pending.forEach { segment.add(it) }
            close(segment.size)
        }
        processed += pending.size
        pending = FloatArray(0)
    }

    fun empty(): Boolean = segments.isEmpty()

    fun front(): SpeechSegment = segments.first()

    fun pop() {
        segments.removeFirst()
    }

    fun reset() {
        segments.clear()
        pending = FloatArray(0)
        previous = FloatArray(0)
        processed = 0
        current = null
    }

    fun release() = reset()

    private fun process(frame: FloatArray) {
        val loud = level(frame) >= silero.threshold
        val segment = current
        if (segment == null) {
            if (loud) {
                current = (previous.toList() + frame.toList()).toMutableList()
                currentStart = processed - previous.size
                voicedEnd = current!!.size
                voiced = window
                quiet = 0
            }
        } else {
            frame.forEach { segment.add(it) }
            if (loud) {
                voicedEnd = segment.size
                voiced += window + quiet
                quiet = 0
            } else {
                quiet += window
            }
            if (quiet >= minSilence) close(voicedEnd + window)
            else if (segment.size >= maxSpeech) close(segment.size)
        }
        // A window already in a queued segment is not put again before the next one.
        previous = if (segment != null && current == null) FloatArray(0) else frame
        processed += window
    }

    /** Queues the open segment cut at [end], when it holds enough speech. */
    private fun close(end: Int) {
        val segment = current ?: return
        if (voiced >= minSpeech) {
            val samples = segment.subList(0, end.coerceAtMost(segment.size)).toFloatArray()
            segments.addLast(SpeechSegment(currentStart, samples))
        }
        current = null
    }

    /** 0 at -60 dBFS or below, 1 at -20 dBFS or above. */
    private fun level(frame: FloatArray): Float {
        val rms = sqrt(frame.fold(0.0) { sum, x -> sum + x * x } / frame.size)
        if (rms <= 0.0) return 0f
        return ((20 * log10(rms) + 60) / 40).toFloat().coerceIn(0f, 1f)
    }
}
