/*
 * Collects the streamed fragments of the tool calls made in one LLM turn, keyed by their stream
 * index, and turns them into complete calls. `merge` is fed each delta in arrival order; `build`
 * then reads the three maps, so any index seen in any map yields one call.
 */
package com.dortanex.core

/** Assemble les [OpenAiStreamItem.ToolCallDelta] d'un tour LLM en [WireToolCall] complets. */
internal class ToolCallAccumulator {
    private val ids = mutableMapOf<Int, String>()
    private val names = mutableMapOf<Int, StringBuilder>()
    private val arguments = mutableMapOf<Int, StringBuilder>()

    fun merge(delta: OpenAiStreamItem.ToolCallDelta) {
        // A later non-blank id for the same index replaces an earlier one instead of being
        // appended.
        delta.id?.takeIf { it.isNotBlank() }?.let { ids[delta.index] = it }
        delta.name?.takeIf { it.isNotBlank() }?.let { names.getOrPut(delta.index) { StringBuilder() }.append(it) }
        // Only empty fragments are skipped, not blank ones, because whitespace inside a JSON
        // argument string must be kept to rebuild it exactly.
        delta.arguments?.takeIf { it.isNotEmpty() }?.let { arguments.getOrPut(delta.index) { StringBuilder() }.append(it) }
    }

    /** Appels complets, triés par index ; un id manquant devient `call_<index>`, des arguments manquants `{}`. */
    fun build(): List<WireToolCall> =
        (ids.keys + names.keys + arguments.keys).sorted().map { index ->
            WireToolCall(
                id = ids[index] ?: "call_$index",
                type = "function",
                function = WireToolFunction(
                    name = names[index]?.toString(),
                    arguments = arguments[index]?.toString() ?: "{}",
                ),
            )
        }
}
