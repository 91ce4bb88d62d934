package com.dortanex.core

/** Résultat de la reconnaissance vocale (ASR). */
data class Transcription(
    val text: String,
    val language: String? = null,
    val decodingMs: Long = 0L,
    val realTimeFactor: Float = 0f,
)
