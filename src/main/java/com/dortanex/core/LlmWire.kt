/*
 * Maps conversation messages and tools onto wire types for the chat payload, giving each role its
 * lowercase name and wrapping tool specs as functions.
 */
package com.dortanex.core

/** Role names used in the chat payload. */
fun MessageRole.wireValue(): String = when (this) {
    MessageRole.SYSTEM -> "system"
    MessageRole.USER -> "user"
    MessageRole.ASSISTANT -> "assistant"
}

fun List<ConversationMessage>.toWireMessages(): List<WireMessage> =
    map { WireMessage(role = it.role.wireValue(), content = it.content) }

fun LlmTool.toWire(): WireTool =
    WireTool(function = WireToolDefinition(spec.name, spec.description, spec.parameters))
