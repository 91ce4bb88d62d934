package com.dortanex.core

/**
 * Within-conversation volume: how far a single conversation has grown,
 * measured by turn count and character count.
 *
 * Pure logic (no I/O, no Android).
 */
object ConversationVolume {
    const val MAX_TURNS = 20
    const val MAX_CHARACTERS = 8_000

    fun turns(conversation: StoredConversation): Int = conversation.turns.size

    /**
     * Sums user and assistant text, so 10 turns of 400 characters each already reach
     * MAX_CHARACTERS.
     */
    fun characters(conversation: StoredConversation): Int =
        conversation.turns.sumOf { it.user.length + it.assistant.length }

    /**
     * Either limit alone is enough, and reaching it counts: exactly 20 turns is long.
     */
    fun isLong(conversation: StoredConversation): Boolean =
        turns(conversation) >= MAX_TURNS || characters(conversation) >= MAX_CHARACTERS

    /** Human-readable reason, or null if not long yet. */
    fun reason(conversation: StoredConversation): String? {
        val t = turns(conversation)
        val c = characters(conversation)
        val longTurns = t >= MAX_TURNS
        val longChars = c >= MAX_CHARACTERS
        return when {
            longTurns && longChars -> "$t échanges et $c caractères"
            longTurns -> "$t échanges"
            longChars -> "$c caractères"
            else -> null
        }
    }
}
