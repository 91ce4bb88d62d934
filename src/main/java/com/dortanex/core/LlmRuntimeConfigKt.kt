@file:JvmName("LlmRuntimeConfigKt")

package com.dortanex.core

/**
 * These labels appear in user-facing text such as the missing-key error.
 */
val LlmProviderType.label: String get() = when (this) {
    LlmProviderType.OLLAMA -> "Ollama (local ou LAN)"
    LlmProviderType.OPENROUTER -> "OpenRouter"
    LlmProviderType.NVIDIA -> "NVIDIA AI API"
    LlmProviderType.LOCAL -> "IA locale (dans le téléphone)"
}
