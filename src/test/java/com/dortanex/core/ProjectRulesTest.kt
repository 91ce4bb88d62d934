/*
 * Checks the rules behind conversations and projects. It covers how ConversationLibrary titles,
 * orders and filters conversations, the ConversationVolume thresholds, ProjectLibrary naming and
 * ordering, ProjectArchive encoding, ProjectMarkdown sections, and the prompts ProjectPrompts
 * builds. Each test feeds lists or text in and passes the results of one call into the next, with
 * no setup or shared state.
 */
package com.dortanex.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class ProjectRulesTest {
    /**
     * Builds a conversation with timestamp 0, the empty (unfiled) project id and the untitled
     * placeholder unless told otherwise.
     */
    private fun conversation(id: String, projectId: String = "", turns: List<StoredTurn> = emptyList(), title: String = ConversationLibrary.UNTITLED) =
        StoredConversation(id, title, 0L, projectId, turns)

    @Test
    fun appendedTurnCreatesTitledConversationAndBubblesToTop() {
        val long = "  Peux-tu m'aider\n à   organiser mon déménagement à Lyon le mois prochain ?"
        // Appending to the unknown id b creates it at the front. The title collapses runs of
        // whitespace and newlines, trims, keeps 48 characters ending at the L of Lyon, then adds
        // ….
        val created = ConversationLibrary.withAppendedTurn(listOf(conversation("a")), "b", "p1", StoredTurn("q", "r"), long, now = 5L)
        assertEquals(listOf("b", "a"), created.map { it.id })
        assertEquals("Peux-tu m'aider à organiser mon déménagement à L…", created[0].title)
        // Appending to a conversation that is still untitled takes the new text as its title and
        // moves it to the top.
        val appended = ConversationLibrary.withAppendedTurn(created, "a", "", StoredTurn("x", "y"), "Autre sujet", now = 9L)
        assertEquals(listOf("a", "b"), appended.map { it.id })
        assertEquals("Autre sujet", appended[0].title)
        // A title set by renamed is trimmed and survives later turns: the turn text Ignoré does
        // not replace it.
        val renamed = ConversationLibrary.withAppendedTurn(ConversationLibrary.renamed(appended, "a", " Vacances "), "a", "", StoredTurn("z", "w"), "Ignoré", 10L)
        assertEquals("Vacances", renamed[0].title)
        // Renaming to blank text restores the untitled placeholder.
        assertEquals(ConversationLibrary.UNTITLED, ConversationLibrary.renamed(renamed, "a", "  ")[0].title)
    }

    @Test
    fun projectFilterKeepsUnfiledConversations() {
        val all = listOf(conversation("1", "p1"), conversation("2", "p2"), conversation("3"))
        // Conversations with an empty project id appear under every project, and a null project
        // shows all of them.
        assertEquals(listOf("1", "3"), ConversationLibrary.forProject(all, "p1").map { it.id })
        assertEquals(all, ConversationLibrary.forProject(all, null))
    }

    @Test
    fun conversationVolumeLimits() {
        // 19 turns stay below the limit, and the 20th makes reason report it.
        val short = conversation("s", turns = List(19) { StoredTurn("q", "r") })
        assertNull(ConversationVolume.reason(short))
        assertEquals("20 échanges", ConversationVolume.reason(short.copy(turns = short.turns + StoredTurn("q", "r"))))
        // 10 turns of 300 + 500 characters make 8000 characters, which alone triggers the limit.
        // Doubling the turns reaches both limits, joined with et.
        val wordy = conversation("w", turns = List(10) { StoredTurn("a".repeat(300), "b".repeat(500)) })
        assertTrue(ConversationVolume.isLong(wordy))
        assertEquals("8000 caractères", ConversationVolume.reason(wordy))
        assertEquals("20 échanges et 16000 caractères", ConversationVolume.reason(wordy.copy(turns = wordy.turns + wordy.turns)))
    }

    @Test
    fun projectNamesAreUniqueAndSanitized() {
        val projects = listOf(StoredProject("1", "projet1"), StoredProject("3", "projet3"))
        // The first unused number wins: projet1 and projet3 exist, so the answer is projet2.
        assertEquals("projet2", ProjectLibrary.defaultName(projects))
        // Runs of spaces collapse, punctuation such as !! is dropped, and the ends are trimmed.
        assertEquals("Mon projet", ProjectLibrary.sanitizedName("  Mon   projet!! "))
        // When nothing survives sanitizing, the default name is used. Long names are cut to 48
        // characters.
        assertEquals(ProjectLibrary.DEFAULT_NAME, ProjectLibrary.sanitizedName("?!*"))
        assertEquals(48, ProjectLibrary.sanitizedName("x".repeat(60)).length)
        // upserted replaces the project that has the same id and moves it to the front.
        val moved = ProjectLibrary.upserted(projects, StoredProject("3", "Jardin", 7L))
        assertEquals(listOf(StoredProject("3", "Jardin", 7L), StoredProject("1", "projet1")), moved)
        // Accented letters stay, and the slash is removed.
        assertEquals("Cuisine é", ProjectLibrary.renamed(moved, "1", "Cuisine é/")[1].name)
    }

    @Test
    fun projectArchiveRoundTripsAndToleratesBadInput() {
        val projects = listOf(StoredProject("1", "Jardin", 42L), StoredProject("2", "Cuisine"))
        assertEquals(projects, ProjectArchive.decode(ProjectArchive.encode(projects)))
        // Unknown keys such as extra are ignored, and a missing timestamp takes the constructor
        // default.
        assertEquals(listOf(StoredProject("9", "Vieux")), ProjectArchive.decode("""[{"id":"9","name":"Vieux","extra":true}]"""))
        // Malformed JSON gives an empty list instead of an exception.
        assertEquals(emptyList<StoredProject>(), ProjectArchive.decode("{pas une archive"))
    }

    @Test
    fun projectMarkdownSectionsRoundTrip() {
        // The description is stored trimmed. Empty sub-sections and absent sections read back as
        // empty strings.
        val md = ProjectMarkdown.compose("Jardin", description = " Potager ", todo = "- [ ] semer", done = "- [x] bêcher", notes = "Eau")
        assertEquals("Potager", ProjectMarkdown.sectionBody(md, ProjectMarkdown.DESCRIPTION))
        assertEquals("- [ ] semer", ProjectMarkdown.subSectionBody(md, ProjectMarkdown.TODO))
        assertEquals("- [x] bêcher", ProjectMarkdown.subSectionBody(md, ProjectMarkdown.DONE))
        assertEquals("", ProjectMarkdown.subSectionBody(md, ProjectMarkdown.DOING))
        assertEquals("Eau", ProjectMarkdown.sectionBody(md, ProjectMarkdown.NOTES))
        assertEquals("", ProjectMarkdown.sectionBody(md, "Absente"))
        // A blank name falls back to projet in the template's heading.
        assertTrue(ProjectMarkdown.template(" ").startsWith("# projet\n\n## Description"))
        // extract trims outer whitespace and removes a markdown code fence around the document.
        assertEquals("# T\n\ncorps", ProjectMarkdown.extract("  ```markdown\n# T\n\ncorps\n```  "))
    }

    @Test
    fun updatePromptCarriesProjectAndTranscript() {
        val turns = listOf(StoredTurn("On sème quand ?", "En avril."), StoredTurn("Et on arrose ?", "Oui."))
        // Expects a system message, then one user message holding the project name, the current
        // projet.md and the turns. Each turn appears as an Utilisateur / Assistant pair, with a
        // blank line between turns.
        val messages = ProjectPrompts.updateMessages("Jardin", "# Jardin", conversation("c", turns = turns))
        assertEquals(listOf(MessageRole.SYSTEM, MessageRole.USER), messages.map { it.role })
        assertEquals(
            "Projet : Jardin\n\nContenu actuel de projet.md :\n---\n# Jardin\n---\n\nDiscussion à intégrer :\n---\n" +
                "Utilisateur : On sème quand ?\nAssistant : En avril.\n\nUtilisateur : Et on arrose ?\nAssistant : Oui.\n---",
            messages[1].content,
        )
        // A conversation with no turns gets a placeholder in place of the transcript.
        assertTrue(ProjectPrompts.updateMessages("J", "", conversation("e"))[1].content.contains("(discussion vide)"))
    }
}
