package com.dortanex.core

/** Trame audio PCM 16 bits, avec sa fréquence d'échantillonnage et son nombre de canaux. */
data class AudioFrame(
    val samples: ShortArray,
    val sampleRate: Int,
    val channels: Int = 1,
)
