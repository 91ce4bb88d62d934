package com.dortanex.core

/** Pure, testable logic for collecting conversations into a library. */
object ConversationLibrary {
    const val UNTITLED = "Nouvelle conversation"
    private const val TITLE_MAX = 48

    /** Default title taken from the first user message (truncated). */
    fun defaultTitle(firstUserMessage: String): String {
        // Whitespace runs, including newlines, collapse to one space.
        val clean = firstUserMessage.trim().replace(Regex("\\s+"), " ")
        if (clean.isEmpty()) return UNTITLED
        // A 60-character message becomes its first 48 characters, trailing spaces trimmed, plus an
        // ellipsis.
        return if (clean.length <= TITLE_MAX) clean else
            clean.take(TITLE_MAX).trimEnd() + "…"
    }

    /** Append a turn to the conversation, creating it if needed, bubble to top. */
    fun withAppendedTurn(
        conversations: List<StoredConversation>,
        id: String,
        projectId: String,
        turn: StoredTurn,
        firstUserMessage: String,
        now: Long,
    ): List<StoredConversation> {
        val existing = conversations.firstOrNull { it.id == id }
        val updated = if (existing == null) {
            StoredConversation(
                id = id,
                title = defaultTitle(firstUserMessage),
                updatedAt = now,
                projectId = projectId,
                turns = listOf(turn),
            )
        } else {
            // Only a still-untitled conversation with no turns takes the derived title; any other
            // title, including a rename, is kept.
            val title = if (existing.turns.isEmpty() && existing.title == UNTITLED)
                defaultTitle(firstUserMessage) else existing.title
            existing.copy(
                title = title,
                updatedAt = now,
                turns = existing.turns + turn,
            )
        }
        // The updated conversation goes first and its old copy is dropped, so each id appears
        // once.
        return listOf(updated) + conversations.filterNot { it.id == id }
    }

    /**
     * Conversations scoped to a project. `null` keeps every conversation
     * (the unfiltered library view). Otherwise keeps the conversations filed
     * in that project plus those not filed in any project (`projectId == ""`).
     */
    fun forProject(
        conversations: List<StoredConversation>,
        projectId: String?,
    ): List<StoredConversation> =
        if (projectId == null) conversations
        else conversations.filter { it.projectId == projectId || it.projectId.isEmpty() }

    fun renamed(
        conversations: List<StoredConversation>,
        id: String,
        title: String,
    ): List<StoredConversation> = conversations.map {
        // A blank title falls back to UNTITLED; an unknown id leaves the list unchanged.
        if (it.id == id) it.copy(title = title.trim().ifEmpty { UNTITLED }) else it
    }

    fun removed(conversations: List<StoredConversation>, id: String): List<StoredConversation> =
        conversations.filterNot { it.id == id }
}
