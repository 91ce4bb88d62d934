package com.dortanex.core

import kotlinx.serialization.Serializable

/** Runtime options for Ollama. */
@Serializable
internal data class OllamaOptions(
    val temperature: Double,
)
