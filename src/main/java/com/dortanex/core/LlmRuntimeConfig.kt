/*
 * Holds and checks the settings for a chat backend. normalized trims the values and drops blank
 * keys. validationError checks a normalized copy and returns the first French message that fails,
 * or null. The companion supplies defaults for each type and a create helper that normalizes the
 * result.
 */
package com.dortanex.core

/** Immutable configuration used by every LLM call. */
data class LlmRuntimeConfig(
    val type: LlmProviderType,
    val baseUrl: String,
    val model: String,
    val temperature: Double = DEFAULT_TEMPERATURE,
    val apiKey: String? = null,
) {
    /**
     * Ollama and on-device models run without a key; the two hosted types need one.
     */
    val requiresApiKey: Boolean get() = type != LlmProviderType.OLLAMA && type != LlmProviderType.LOCAL

    fun normalized(): LlmRuntimeConfig = copy(
        baseUrl = baseUrl.trim().trimEnd('/'),
        model = model.trim(),
        apiKey = apiKey?.trim()?.takeIf { it.isNotEmpty() },
    )

    fun validationError(): String? {
        val clean = normalized()
        // For LOCAL this returns the missing-model message when the model is blank and null
        // otherwise. The URL, key and temperature checks below are never reached for that type.
        if (clean.type == LlmProviderType.LOCAL) return clean.model.ifEmpty { "Aucun modèle local choisi" }.takeIf { clean.model.isEmpty() }
        if (clean.baseUrl.isEmpty()) return "L'URL de base est vide"
        if (!clean.baseUrl.startsWith("http://") && !clean.baseUrl.startsWith("https://")) {
            return "L'URL de base doit commencer par http:// ou https://"
        }
        // Any type other than Ollama that uses plain http is rejected here, before the key is
        // checked.
        if (clean.type != LlmProviderType.OLLAMA && clean.baseUrl.startsWith("http://")) {
            return "Le mode API distante exige HTTPS : la clé API ne doit pas circuler en clair"
        }
        if (clean.model.isEmpty()) return "L'identifiant du modèle est vide"
        if (clean.requiresApiKey && clean.apiKey.isNullOrEmpty()) {
            return "Une clé API est requise pour ${type.label}"
        }
        // Both bounds are inclusive: 2.0 passes and 2.01 fails. NaN also fails, because it lies in
        // no range.
        if (clean.temperature !in 0.0..2.0) return "La température doit être comprise entre 0.0 et 2.0"
        return null
    }

    companion object {
        const val DEFAULT_TEMPERATURE = 0.7
        /**
         * Android emulators use this address for their host machine, so the default Ollama URL
         * reaches a server on the development computer.
         */
        const val EMULATOR_HOST_ALIAS = "10.0.2.2"

        fun defaultBaseUrl(type: LlmProviderType): String = when (type) {
            LlmProviderType.OLLAMA -> "http://$EMULATOR_HOST_ALIAS:11434"
            LlmProviderType.OPENROUTER -> "https://openrouter.ai/api/v1"
            LlmProviderType.NVIDIA -> "https://integrate.api.nvidia.com/v1"
            // LOCAL has no server, so its default URL is empty, and validationError does not check
            // it for that type.
            LlmProviderType.LOCAL -> ""
        }

        fun defaultModel(type: LlmProviderType): String = when (type) {
            LlmProviderType.OLLAMA -> "qwen2.5:3b-instruct"
            LlmProviderType.OPENROUTER -> "nvidia/nemotron-3.5-lightning:free"
            LlmProviderType.NVIDIA -> "meta/llama-3.3-70b-instruct"
            LlmProviderType.LOCAL -> LocalModels.DEFAULT.id
        }

        fun suggestedModels(type: LlmProviderType): List<String> = when (type) {
            LlmProviderType.OLLAMA -> emptyList()
            LlmProviderType.OPENROUTER -> OPENROUTER_MODELS
            LlmProviderType.NVIDIA -> listOf("meta/llama-3.3-70b-instruct")
            LlmProviderType.LOCAL -> LocalModels.ALL.map { it.id }
        }

        /**
         * Arguments left out take the type's defaults, and the result is returned already
         * normalized.
         */
        fun create(
            type: LlmProviderType,
            baseUrl: String = defaultBaseUrl(type),
            model: String = defaultModel(type),
            temperature: Double = DEFAULT_TEMPERATURE,
            apiKey: String? = null,
        ) = LlmRuntimeConfig(type, baseUrl, model, temperature, apiKey).normalized()

        private val OPENROUTER_MODELS = listOf(
            "nvidia/nemotron-3.5-lightning:free",
            "nvidia/nemotron-3-ultra-550b-a55b:free",
            "nvidia/nemotron-3-super-120b-a12b:free",
            "nvidia/nemotron-3-embed-1b:free",
            "google/gemma-4-26b-a4b-it:free",
            "google/gemma-4-31b-it:free",
            "thinkingmachines/inkling-small:free",
            "inception/mercury-2.5",
            "nex-agi/nex-n2.5-mini",
            "liquid/lfm-2.5-2.6b:free",
            "qwen/qwen3.7-flash",
            "mistralai/ministral-3b-2512",
            "mistralai/mistral-small-24b-instruct-2501",
        )
    }
}

val LlmProviderType.label: String get() = when (this) {
    LlmProviderType.OLLAMA -> "Ollama (local ou LAN)"
    LlmProviderType.OPENROUTER -> "OpenRouter"
    LlmProviderType.NVIDIA -> "NVIDIA AI API"
    LlmProviderType.LOCAL -> "IA locale (dans le téléphone)"
}
