package com.dortanex.core

data class LlmSettings(
    val model: String = DEFAULT_MODEL,
    val temperature: Double = LlmRuntimeConfig.DEFAULT_TEMPERATURE,
) {
    /**
     * Changing this means also changing defaultModel(OLLAMA) to keep them equal.
     */
    companion object {
        /** Same model as the default Ollama preset. */
        const val DEFAULT_MODEL = "qwen2.5:3b-instruct"
    }
}
