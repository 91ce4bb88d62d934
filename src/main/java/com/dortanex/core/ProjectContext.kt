package com.dortanex.core

/**
 * Construction du message système décrivant un projet ouvert et le contenu
 * de son fichier projet.md.
 */
object ProjectContext {
    /**
     * Message système décrivant le projet et son contenu actuel.
     * Renvoie null si le contenu est vide.
     *
     * [maxCharacters] : plafond sur le contenu. Au-delà, on conserve le début
     * (deux tiers du plafond) et la fin du document en signalant la partie omise.
     */
    fun systemMessage(
        name: String,
        markdown: String,
        maxCharacters: Int = Int.MAX_VALUE,
    ): ConversationMessage? {
        // Trimming first means whitespace-only markdown yields null rather than an empty context.
        val clean = markdown.trim()
        if (clean.isEmpty()) return null
        // The Int.MAX_VALUE check keeps the default from truncating. With maxCharacters 90, the
        // body keeps 60 leading and 30 trailing characters plus the marker, so it exceeds the cap.
        val body = if (maxCharacters < Int.MAX_VALUE && clean.length > maxCharacters) {
            // Integer division rounds the head down. A negative maxCharacters makes take throw.
            val head = maxCharacters * 2 / 3
            val tail = maxCharacters - head
            "${clean.take(head)}\n[... partie centrale omise ...]\n${clean.takeLast(tail)}"
        } else {
            clean
        }
        return ConversationMessage(
            role = MessageRole.SYSTEM,
            // The body is joined after trimIndent, so its own lines don't stop the indent's removal.
            content = """
            Tu travailles dans le projet « $name ». État actuel du projet (fichier projet.md) :
            ---
            """.trimIndent() + "\n$body\n" + """
            ---
            Tiens compte de ce contenu dans tes réponses.
            """.trimIndent(),
        )
    }
}
