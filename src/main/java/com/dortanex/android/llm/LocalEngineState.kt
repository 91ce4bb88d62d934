package com.dortanex.android.llm

/**
 * State of the on-device llama.cpp engine, published by [LlamaCppEngine.state].
 *
 * Unloaded and Loading are singletons, so they can be matched with either `is` or `==`.
 */
sealed interface LocalEngineState {
    /** No model in memory. */
    data object Unloaded : LocalEngineState

    /** The model file is being loaded. */
    data object Loading : LocalEngineState

    /** The prompt prefix is being computed; [firstTime] means no cached snapshot exists yet. */
    data class Warming(val firstTime: Boolean) : LocalEngineState

    /** The model is loaded; [info] is the native engine's description (empty if none). */
    data class Ready(val info: String) : LocalEngineState

    /** The last load failed, with a message to show. */
    data class Failed(val message: String) : LocalEngineState
}
