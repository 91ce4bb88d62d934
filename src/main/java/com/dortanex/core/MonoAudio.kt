package com.dortanex.core

/**
 * Audio PCM mono en flottants, avec sa fréquence d'échantillonnage.
 */
data class MonoAudio(val samples: FloatArray, val sampleRate: Int) {
    /**
     * A non-positive rate gives 0; e.g. 32 000 samples at 16 000 Hz give 2.0 s.
     */
    val durationSeconds: Float get() = if (sampleRate <= 0) 0f else samples.size.toFloat() / sampleRate
}
