package com.dortanex.core

/**
 * Reconnaissance de la parole.
 */
interface SpeechToText {
    /**
     * A plain property, so readiness can be checked without suspending.
     */
    val isReady: Boolean
    /** Charge le modèle. */
    suspend fun load()
    /** Transcrit des échantillons audio en texte. */
    suspend fun transcribe(samples: FloatArray, sampleRate: Int): Transcription
    fun release()
}
