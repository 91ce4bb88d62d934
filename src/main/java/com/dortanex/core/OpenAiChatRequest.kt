package com.dortanex.core

import kotlinx.serialization.Serializable

/** Corps de `POST /chat/completions` (protocole OpenAI), toujours en streaming SSE. */
@Serializable
internal data class OpenAiChatRequest(
    val model: String,
    val messages: List<WireMessage>,
    val temperature: Double,
    val stream: Boolean = true,
    /** Null quand aucun outil n'est proposé : la clé est alors omise. */
    val tools: List<WireTool>? = null,
)
