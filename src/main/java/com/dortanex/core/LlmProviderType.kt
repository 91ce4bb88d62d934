package com.dortanex.core

/** Supported connection protocols. */
enum class LlmProviderType { OLLAMA, OPENROUTER, NVIDIA, LOCAL }
