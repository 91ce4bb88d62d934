/*
 * Drives DialogueOrchestrator with a scripted provider and checks each turn's status and the
 * messages sent. Tests feed DialogueEvents through handle and wait on the state flow with await,
 * which times out after 5 s. The orchestrator runs in a shared scope on Dispatchers.Default while
 * the test body blocks in runBlocking, so statuses are observed across threads. The scope is
 * cancelled after each test.
 */
package com.dortanex.core

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test

class DialogueOrchestratorTest {
    /**
     * SupervisorJob keeps one failed child from cancelling the scope and the other coroutines in
     * it.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    @After
    fun tearDown() = scope.cancel()

    /** Provider stand-in: runs [script] with the call number and keeps each request. */
    private class ScriptedProvider(private val script: suspend FlowCollector<String>.(Int) -> Unit) : LlmProvider {
        val requests = mutableListOf<LlmRequest>()
        override val type = LlmProviderType.OLLAMA
        // The request is recorded, and its call number (1 for the first) is fixed, as soon as
        // streamResponse is called. The script itself runs only when the returned cold flow is
        // collected.
        override suspend fun streamResponse(request: LlmRequest): Flow<String> {
            requests += request
            val call = requests.size
            return flow { script(call) }
        }
        override fun cancelResponse() = Unit
    }

    /**
     * first returns the current status if it already matches, otherwise the next matching one.
     * After 5 s it throws and the test fails.
     */
    private suspend fun DialogueOrchestrator.await(predicate: (DialogueStatus) -> Boolean) =
        withTimeout(5_000) { state.first(predicate) }

    @Test
    fun typedTurnIsAnswered() = runBlocking {
        val provider = ScriptedProvider { emit("Bonjour"); emit(" !") }
        val dialogue = DialogueOrchestrator(scope, provider, systemPrompt = "Tu es un test.")
        // Padded text is trimmed, so the transcript is Salut, and the two emitted tokens join into
        // Bonjour !.
        dialogue.handle(DialogueEvent.TranscriptionFinal("  Salut  "))
        val done = dialogue.await { it.state == DialogueState.SPEAKING }
        assertEquals("Bonjour !", done.response)
        assertEquals("Salut", done.transcript)
        assertEquals(
            listOf(ConversationMessage(MessageRole.SYSTEM, "Tu es un test."), ConversationMessage(MessageRole.USER, "Salut")),
            provider.requests.single().messages,
        )
    }

    @Test
    fun bargeInKeepsPartialResponseInHistory() = runBlocking {
        // The first call emits a partial reply, then suspends until cancelled. Later calls answer
        // ok at once.
        val provider = ScriptedProvider { call -> if (call == 1) { emit("Une longue réponse"); awaitCancellation() } else emit("ok") }
        val dialogue = DialogueOrchestrator(scope, provider, systemPrompt = "S")
        dialogue.handle(DialogueEvent.TranscriptionFinal("Raconte"))
        dialogue.await { it.response == "Une longue réponse" }
        // Speech starting mid-reply switches to LISTENING before handle returns, as the direct
        // state.value check shows.
        dialogue.handle(DialogueEvent.SpeechStarted)
        assertEquals(DialogueState.LISTENING, dialogue.state.value.state)
        dialogue.handle(DialogueEvent.TranscriptionFinal("Stop"))
        dialogue.await { it.state == DialogueState.SPEAKING }
        // The second request's history keeps the interrupted partial answer between Raconte and
        // Stop.
        assertEquals(
            listOf("S", "Raconte", "Une longue réponse", "Stop"),
            provider.requests[1].messages.map { it.content },
        )
    }

    @Test
    fun providerFailureEndsInError() = runBlocking {
        val dialogue = DialogueOrchestrator(scope, ScriptedProvider { throw LlmException("401 Unauthorized — clé refusée") })
        dialogue.handle(DialogueEvent.TranscriptionFinal("Salut"))
        val failed = dialogue.await { it.state == DialogueState.ERROR }
        // The exception message is copied unchanged into errorMessage.
        assertEquals("401 Unauthorized — clé refusée", failed.errorMessage)
    }

    @Test
    fun projectContextGoesAfterSystemPrompt() = runBlocking {
        val provider = ScriptedProvider { emit("Vu") }
        // projectMaxCharacters = 9 applied to the 19-character body Tomates, courgettes keeps the
        // first 6 and last 3 characters, Tomate and tes, with an omission marker between them.
        val dialogue = DialogueOrchestrator(scope, provider, systemPrompt = "S", projectMaxCharacters = 9)
        dialogue.setProjectContext("Jardin", "Tomates, courgettes")
        dialogue.handle(DialogueEvent.TranscriptionFinal("Quoi planter ?"))
        dialogue.await { it.state == DialogueState.SPEAKING }
        val messages = provider.requests.single().messages
        // The project context is its own SYSTEM message, after the system prompt and before the
        // user's question.
        assertEquals(MessageRole.SYSTEM, messages[1].role)
        // Lines compared trimmed: the message keeps its source indentation when the body has several lines.
        assertEquals(
            listOf(
                "Tu travailles dans le projet « Jardin ». État actuel du projet (fichier projet.md) :", "---",
                "Tomate", "[... partie centrale omise ...]", "tes", "---", "Tiens compte de ce contenu dans tes réponses.",
            ),
            messages[1].content.lines().map { it.trim() },
        )
        assertEquals("Quoi planter ?", messages[2].content)
    }

    @Test
    fun withoutProviderTheTurnFails() = runBlocking {
        // Without a provider the failure is synchronous: the status is set before handle returns,
        // so no await is needed.
        val dialogue = DialogueOrchestrator(scope)
        dialogue.handle(DialogueEvent.TranscriptionFinal("Salut"))
        assertEquals(DialogueStatus(DialogueState.ERROR, "Salut", errorMessage = "Aucun fournisseur LLM configuré"), dialogue.state.value)
    }
}
