package com.dortanex.core

/** Conversation message for the LLM context. */
data class ConversationMessage(
    val role: MessageRole,
    val content: String,
)
