package com.dortanex.android

import androidx.compose.runtime.Composable
import com.dortanex.core.StoredTurn

// Holds the captured arguments and forwards them to ConversationTimeline.
class ConversationTimelineItem(
    private val turn: StoredTurn,
    private val reading: Boolean,
    private val onReadAloud: (String) -> Unit,
    private val onCopy: (String) -> Unit,
    private val onSaveNote: (String, String) -> Unit
) {
    @Composable
    operator fun invoke() {
        // onReadAloud and onCopy share the (String) -> Unit type. Field order must therefore follow
        // ConversationTimeline's parameters.
        ConversationTimeline(turn, reading, onReadAloud, onCopy, onSaveNote)
    }
}
