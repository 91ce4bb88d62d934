package com.dortanex.core

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Message du format chat (OpenAI, Ollama et moteur local) : `assistant` peut porter des appels
 * d'outils, et `tool` rend un résultat lié à son appel par [toolCallId].
 */
@Serializable
data class WireMessage(
    val role: String,
    val content: String? = null,
    @SerialName("tool_calls") val toolCalls: List<WireToolCall>? = null,
    @SerialName("tool_call_id") val toolCallId: String? = null,
)
