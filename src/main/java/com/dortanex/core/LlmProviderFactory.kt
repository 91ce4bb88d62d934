/*
 * Builds the provider that matches a config's type. Each provider gets the normalized config and
 * only the dependencies it takes.
 */
package com.dortanex.core

import io.ktor.client.HttpClient

/** Builds the [LlmProvider] that implements the user's selected protocol. */
object LlmProviderFactory {
    fun create(
        config: LlmRuntimeConfig,
        client: HttpClient,
        tools: List<LlmTool> = emptyList(),
        localEngine: LocalLlmEngine? = null,
        onLocalStats: ((LocalTurnStats) -> Unit)? = null,
    ): LlmProvider {
        // Normalizing here gives every provider a trimmed model, a base URL without trailing
        // slashes and a non-blank key, even when the caller did not use create.
        val effective = config.normalized()
        return when (effective.type) {
            LlmProviderType.OLLAMA -> OllamaProvider(effective, client)
            // NVIDIA and OpenRouter share the OpenAI-compatible provider.
            LlmProviderType.OPENROUTER,
            LlmProviderType.NVIDIA -> OpenAiCompatibleProvider(effective, client, tools)
            LlmProviderType.LOCAL -> LocalLlmProvider(effective, localEngine, tools, onStats = onLocalStats)
        }
    }
}
