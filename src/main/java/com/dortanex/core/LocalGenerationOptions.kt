package com.dortanex.core

/** Réglages d'échantillonnage d'un tour de génération locale. */
data class LocalGenerationOptions(
    val maxTokens: Int = 1024,
    val temperature: Double = LlmRuntimeConfig.DEFAULT_TEMPERATURE,
    val topK: Int = 40,
    val topP: Double = 0.95,
    val repeatPenalty: Double = 1.1,
)
