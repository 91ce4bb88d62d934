/*
 * Builds the two-message request that asks a model to rewrite projet.md from a stored
 * conversation. updateMessages flattens the conversation's turns into a transcript and places the
 * current Markdown and that transcript, each between "---" lines, in one user message. It returns
 * that message after the fixed UPDATE_SYSTEM instructions.
 */
package com.dortanex.core

/**
 * Prompts de mise à jour du fichier de projet par l'agent : la discussion est
 * intégrée au projet.md existant, et le modèle renvoie un Markdown complet.
 */
object ProjectPrompts {

    /**
     * The heading order required here is the same order in which ProjectMarkdown.compose writes
     * its sections.
     */
    val UPDATE_SYSTEM = """Tu mets à jour le fichier de synthèse d'un projet (projet.md) à partir d'une
discussion. Tu reçois le contenu actuel de projet.md puis le transcript.
Tu renvoies UNIQUEMENT le nouveau contenu, en Markdown, sans commentaire ni
bloc de code, avec cette structure exacte :

# <nom du projet>

## Description
## Objectifs
## Tâches
### Todo
### Doing
### Done
## Notes

Conserve ce qui reste valable, intègre les décisions prises, déplace dans
« Done » ce qui est terminé, mets à jour « Todo » et « Doing ». Utilise des
puces courtes : les tâches terminées sont cochées `- [x]`. Pas de verbiage."""

    fun updateMessages(
        projectName: String,
        currentMarkdown: String,
        conversation: StoredConversation,
    ): List<ConversationMessage> {
        // Each turn gives two labelled lines, and a blank line separates turns: two turns become
        // "Utilisateur : a\nAssistant : b\n\nUtilisateur : c\nAssistant : d".
        val transcript = conversation.turns.joinToString("\n\n") { turn ->
            "Utilisateur : ${turn.user}\nAssistant : ${turn.assistant}"
        }
        val user = buildString {
            appendLine("Projet : $projectName")
            appendLine()
            appendLine("Contenu actuel de projet.md :")
            appendLine("---")
            appendLine(currentMarkdown)
            appendLine("---")
            appendLine()
            appendLine("Discussion à intégrer :")
            appendLine("---")
            // With no turns the transcript is empty, so a placeholder is sent instead of an empty
            // block.
            appendLine(transcript.ifBlank { "(discussion vide)" })
            appendLine("---")
        }
        // trimEnd drops the newline left after the closing delimiter.
        return listOf(
            ConversationMessage(MessageRole.SYSTEM, UPDATE_SYSTEM),
            ConversationMessage(MessageRole.USER, user.trimEnd()),
        )
    }
}
