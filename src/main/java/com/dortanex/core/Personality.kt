package com.dortanex.core

/**
 * By default, voiceId, speechRate and pauseMs mean no imposed voice, normal speed and no pause.
 */
data class Personality(
    val id: String,
    val firstName: String,
    val role: String,
    val description: String,
    val systemPrompt: String,
    val temperature: Double,
    /** Identifiant de voix ; null si aucune voix n'est imposée. */
    val voiceId: String? = null,
    /** Vitesse de lecture de la voix (1.0 = normal). */
    val speechRate: Double = 1.0,
    /** Pause en millisecondes (0 = aucune). */
    val pauseMs: Int = 0
)
