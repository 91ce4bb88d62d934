/*
 * Runs a voice dialogue as a state machine. Each incoming DialogueEvent is rebroadcast on events
 * and then folded into a new DialogueStatus on state. A final transcript adds the user turn to the
 * bounded ConversationContext and launches a coroutine that streams an LLM reply. That coroutine
 * feeds its progress back through handle as ordinary events. On an interruption, any partial reply
 * not yet in history is stored there before both the job and the provider are cancelled.
 */
package com.dortanex.core

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow

class DialogueOrchestrator(
    private val scope: CoroutineScope,
    private val llmProvider: LlmProvider? = null,
    private val settings: LlmSettings = LlmSettings(),
    var systemPrompt: String = SystemPrompt.DEFAULT,
    historyMaxCharacters: Int = 20_000,
    historyMaxMessages: Int = Int.MAX_VALUE,
    // Plafond du contexte projet ; par défaut sans limite.
    private val projectMaxCharacters: Int = Int.MAX_VALUE,
) {
    private val _state = MutableStateFlow(DialogueStatus())
    val state: StateFlow<DialogueStatus> = _state.asStateFlow()
    /**
     * With 64 extra slots, emit only suspends once that many events are waiting for slow
     * collectors; with no subscribers, events are dropped at once.
     */
    private val _events = MutableSharedFlow<DialogueEvent>(extraBufferCapacity = 64)
    val events: SharedFlow<DialogueEvent> = _events.asSharedFlow()
    private val context = ConversationContext(historyMaxCharacters, historyMaxMessages)
    private var projectMessage: ConversationMessage? = null
    private var responseJob: Job? = null
    /**
     * Becomes true once the current assistant reply, full or partial, is in context or after
     * seeding, so a later interruption doesn't store it again; a new user turn resets it.
     */
    private var responseCommitted = false

    suspend fun handle(event: DialogueEvent) {
        // Emitted before the state change, so collectors also see the events the response
        // coroutine sends to itself.
        _events.emit(event)
        when (event) {
            DialogueEvent.SpeechStarted -> {
                val current = _state.value
                // Barge-in only matters while a reply is being generated or spoken; INTERRUPTED is
                // replaced by LISTENING at once, so conflating StateFlow collectors may never see
                // it.
                if (current.state == DialogueState.THINKING || current.state == DialogueState.SPEAKING) {
                    preservePartialResponse(current)
                    cancelResponse()
                    update { it.copy(state = DialogueState.INTERRUPTED) }
                }
                update { it.copy(state = DialogueState.LISTENING, transcript = "", response = "", spokenCharacters = 0, errorMessage = null) }
            }
            // A stop arriving in any other state, e.g. THINKING, leaves the state unchanged.
            DialogueEvent.SpeechStopped -> if (_state.value.state == DialogueState.LISTENING || _state.value.state == DialogueState.INTERRUPTED) {
                update { it.copy(state = DialogueState.TRANSCRIBING) }
            }
            is DialogueEvent.TranscriptionPartial -> update { it.copy(transcript = event.text) }
            is DialogueEvent.TranscriptionFinal -> {
                val transcript = event.text.trim()
                // A blank transcript such as "  " changes nothing, so the state stays
                // TRANSCRIBING.
                if (transcript.isNotEmpty()) {
                    context.add(MessageRole.USER, transcript)
                    responseCommitted = false
                    update { it.copy(state = DialogueState.THINKING, transcript = transcript, response = "", spokenCharacters = 0, errorMessage = null) }
                    startResponse()
                }
            }
            DialogueEvent.LlmStarted -> update { it.copy(state = DialogueState.THINKING, errorMessage = null) }
            is DialogueEvent.LlmToken -> update { it.copy(response = it.response + event.text) }
            DialogueEvent.LlmFinished -> {
                // An empty reply is not stored, but it still counts as committed and moves to
                // SPEAKING.
                val response = _state.value.response.trim()
                if (response.isNotEmpty()) context.add(MessageRole.ASSISTANT, response)
                responseCommitted = true
                update { it.copy(state = DialogueState.SPEAKING) }
            }
            DialogueEvent.TtsStarted -> if (_state.value.state == DialogueState.SPEAKING) {
                update { it.copy(state = DialogueState.SPEAKING) }
            }
            DialogueEvent.TtsFinished -> if (_state.value.state == DialogueState.SPEAKING) {
                update { it.copy(state = DialogueState.LISTENING, spokenCharacters = it.response.length) }
            }
            is DialogueEvent.SpeechProgress -> update {
                // Clamps progress to the reply: with a 10-character response, 15 becomes 10 and -3
                // becomes 0.
                it.copy(spokenCharacters = event.characters.coerceIn(0, it.response.length))
            }
            DialogueEvent.UserInterrupted -> {
                preservePartialResponse(_state.value)
                cancelResponse()
                update { it.copy(state = DialogueState.LISTENING, errorMessage = null) }
            }
            is DialogueEvent.Failure -> {
                // When the response coroutine raises this, it cancels its own job; the following
                // update still runs because nothing suspends before it.
                cancelResponse()
                update { it.copy(state = DialogueState.ERROR, errorMessage = event.message) }
            }
            DialogueEvent.Cancelled -> {
                cancelResponse()
                update { it.copy(state = DialogueState.CANCELLED) }
            }
        }
    }

    fun close() {
        cancelResponse()
    }

    fun reset() {
        cancelResponse()
        context.clear()
        responseCommitted = false
        _state.value = DialogueStatus()
    }

    /**
     * Replays messages through add, so the context's character and message limits apply to the
     * seeded history.
     */
    fun seedHistory(messages: List<ConversationMessage>) {
        cancelResponse()
        context.clear()
        messages.forEach { context.add(it.role, it.content) }
        responseCommitted = true
        _state.value = DialogueStatus()
    }

    private fun preservePartialResponse(current: DialogueStatus) {
        // Whitespace-only partials are dropped and leave the flag false.
        if (responseCommitted) return
        val partial = current.response.trim()
        if (partial.isNotEmpty()) {
            context.add(MessageRole.ASSISTANT, partial)
            responseCommitted = true
        }
    }

    private fun startResponse() {
        val provider = llmProvider
        // Without a provider, the user turn stays in history but the state becomes ERROR.
        if (provider == null) {
            cancelResponse()
            update { it.copy(state = DialogueState.ERROR, errorMessage = "Aucun fournisseur LLM configuré") }
            return
        }
        // Cancels the previous stream first, so only one reply is generated at a time.
        cancelResponse()
        responseJob = scope.launch {
            try {
                handle(DialogueEvent.LlmStarted)
                provider.streamResponse(LlmRequest(settings.model, requestMessages(), settings.temperature))
                    .collect { handle(DialogueEvent.LlmToken(it)) }
                handle(DialogueEvent.LlmFinished)
            } catch (cancellation: CancellationException) {
                // Rethrown, so a cancelled job ends quietly instead of being reported as a
                // Failure.
                throw cancellation
            } catch (error: Exception) {
                handle(DialogueEvent.Failure(error.message ?: "Erreur LLM inconnue"))
            }
        }
    }

    private fun cancelResponse() {
        responseJob?.cancel()
        // Stops both the local collector and the provider's own stream.
        llmProvider?.cancelResponse()
    }

    // (name = null → pas de contexte projet au prochain envoi.)
    fun setProjectContext(name: String?, markdown: String?) {
        // A null markdown becomes an empty string; the change applies from the next request, not
        // to one already streaming.
        projectMessage = name?.let { ProjectContext.systemMessage(it, markdown ?: "", projectMaxCharacters) }
    }

    /**
     * Order is system prompt, then project context, then history, whose snapshot already holds the
     * user turn just added.
     */
    private fun requestMessages(): List<ConversationMessage> = buildList {
        add(ConversationMessage(MessageRole.SYSTEM, systemPrompt))
        projectMessage?.let { add(it) }
        addAll(context.snapshot())
    }

    private inline fun update(transform: (DialogueStatus) -> DialogueStatus) {
        // Replaces the whole status with the transform of the current value.
        _state.value = transform(_state.value)
    }
}
