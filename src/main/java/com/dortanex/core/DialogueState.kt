package com.dortanex.core

/** Phase du dialogue vocal, pilotée par [DialogueOrchestrator]. */
enum class DialogueState {
    IDLE,
    LISTENING,
    TRANSCRIBING,
    THINKING,
    SPEAKING,
    INTERRUPTED,
    ERROR,
    CANCELLED,
}
