package com.dortanex.android

/** État de la bascule STT, indépendant du recognizer. */
sealed interface SttState {
    data object Idle : SttState

    /** Chargement du modèle en cours. */
    data object Loading : SttState

    data class Ready(val backendLabel: String, val modelBytes: Long) : SttState

    /** Fichiers du modèle absents. */
    data class Missing(val files: List<String>) : SttState

    /**
     * Carries only a message, no throwable, so the state stays plain comparable data.
     */
    data class Failure(val message: String) : SttState
}
