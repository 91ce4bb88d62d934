/*
 * Sealed set of events across a spoken exchange: speech detection, transcription, streamed LLM
 * tokens, text-to-speech, and user interruption, cancellation or failure. An exhaustive `when`
 * over it must handle every case.
 */
package com.dortanex.core

sealed interface DialogueEvent {
    data object SpeechStarted : DialogueEvent
    data class SpeechProgress(val characters: Int) : DialogueEvent
    data object SpeechStopped : DialogueEvent
    data class TranscriptionPartial(val text: String) : DialogueEvent
    data class TranscriptionFinal(val text: String) : DialogueEvent
    data object LlmStarted : DialogueEvent
    data class LlmToken(val text: String) : DialogueEvent
    data object LlmFinished : DialogueEvent
    data object TtsStarted : DialogueEvent
    data object TtsFinished : DialogueEvent
    data object UserInterrupted : DialogueEvent
    data object Cancelled : DialogueEvent
    data class Failure(val message: String) : DialogueEvent
}
