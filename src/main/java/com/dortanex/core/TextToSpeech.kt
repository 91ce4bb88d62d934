package com.dortanex.core

import kotlinx.coroutines.flow.Flow

/**
 * Text-to-speech contract consumed by the engine.
 *
 * Synthesis is a **cold [Flow]**: [synthesize] returns a flow of audio frames to collect,
 * one phrase per call.
 */
interface TextToSpeech {
    /** The output sample rate in Hz. */
    val sampleRate: Int

    /** Whether the engine is loaded and ready to synthesise. */
    val isReady: Boolean

    /** Loads the model. */
    suspend fun load()

    /** Synthesises [phrase], emitting audio frames. */
    fun synthesize(phrase: String): Flow<AudioFrame>

    /**
     * Synthesises [phrase] with an accentuation flag; by default the flag is ignored and the
     * single-argument overload is used.
     */
    fun synthesize(phrase: String, accentue: Boolean): Flow<AudioFrame> =
        synthesize(phrase)

    /** Releases model/native resources. */
    fun release()
}
