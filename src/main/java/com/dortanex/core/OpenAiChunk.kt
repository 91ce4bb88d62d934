package com.dortanex.core

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Une trame `data:` du flux SSE de `/chat/completions`. */
@Serializable
internal data class OpenAiChunk(
    val choices: List<Choice>? = null,
    /** Erreur signalée dans le flux, même après un statut HTTP de succès. */
    val error: Error? = null,
) {
    @Serializable
    data class Choice(
        val delta: Delta? = null,
    )

    /** Morceau de la réponse : du texte et/ou des fragments d'appels d'outils. */
    @Serializable
    data class Delta(
        val content: String? = null,
        @SerialName("tool_calls") val toolCalls: List<WireToolCall>? = null,
    )

    @Serializable
    data class Error(
        val message: String? = null,
    )
}
