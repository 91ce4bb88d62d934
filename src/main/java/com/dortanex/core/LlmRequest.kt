/*
 * Carries one chat call: model, conversation messages and temperature.
 */
package com.dortanex.core

data class LlmRequest(
    val model: String,
    val messages: List<ConversationMessage>,
    val temperature: Double = LlmRuntimeConfig.DEFAULT_TEMPERATURE,
)
