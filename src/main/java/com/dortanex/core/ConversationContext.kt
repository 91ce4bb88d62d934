package com.dortanex.core

/**
 * Historique de la conversation envoyé au LLM, borné à [maxCharacters] caractères de contenu et à
 * [maxMessages] messages : les plus anciens messages sont retirés en premier.
 */
class ConversationContext(
    private val maxCharacters: Int,
    private val maxMessages: Int,
) {
    private val messages = ArrayDeque<ConversationMessage>()

    fun add(role: MessageRole, content: String) {
        messages.addLast(ConversationMessage(role, content))
        // The newest message is always kept, even when it alone exceeds the character budget, so
        // the request never loses the message it answers.
        while (messages.size > 1 &&
            (messages.size > maxMessages || messages.sumOf { it.content.length } > maxCharacters)
        ) {
            messages.removeFirst()
        }
    }

    /** Copie de l'historique, du plus ancien au plus récent. */
    fun snapshot(): List<ConversationMessage> = messages.toList()

    fun clear() {
        messages.clear()
    }
}
