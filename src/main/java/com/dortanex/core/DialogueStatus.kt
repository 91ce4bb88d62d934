package com.dortanex.core

/** État observable du dialogue : phase, transcription, réponse en cours et erreur éventuelle. */
data class DialogueStatus(
    val state: DialogueState = DialogueState.IDLE,
    val transcript: String = "",
    val response: String = "",
    /** Nombre de caractères de [response] déjà prononcés. */
    val spokenCharacters: Int = 0,
    val errorMessage: String? = null,
)
