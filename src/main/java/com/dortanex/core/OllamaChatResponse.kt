package com.dortanex.core

import kotlinx.serialization.Serializable

/** Une ligne du flux NDJSON de `/api/chat` : un morceau du message, la fin (`done`) ou une erreur. */
@Serializable
internal data class OllamaChatResponse(
    val message: WireMessage? = null,
    val done: Boolean = false,
    val error: String? = null,
)
