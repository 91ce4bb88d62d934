package com.dortanex.android

import androidx.compose.runtime.Composable
import com.dortanex.core.StoredTurn

// Holds the captured arguments and forwards them to ConversationTimeline.
class MainActivityKtLambda8(
    private val p0: StoredTurn,
    private val p1: Boolean,
    private val p2: (String) -> Unit,
    private val p3: (String) -> Unit,
    private val p4: (String, String) -> Unit
) {
    @Composable
    operator fun invoke() {
        // p2 and p3 share the (String) -> Unit type. Field order must therefore follow
        // ConversationTimeline's parameters.
        ConversationTimeline(p0, p1, p2, p3, p4)
    }
}
