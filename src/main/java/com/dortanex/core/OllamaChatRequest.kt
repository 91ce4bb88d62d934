package com.dortanex.core

import kotlinx.serialization.Serializable

/** Corps de `POST /api/chat` d'Ollama ; la réponse arrive en NDJSON quand [stream] est vrai. */
@Serializable
internal data class OllamaChatRequest(
    val model: String,
    val messages: List<WireMessage>,
    val stream: Boolean = true,
    val options: OllamaOptions,
)
