package com.dortanex.android

import androidx.compose.runtime.Composer
import com.dortanex.core.StoredTurn

// Holds the captured arguments and forwards them together with the composer.
class MainActivityKtLambda8(
    private val p0: StoredTurn,
    private val p1: Boolean,
    private val p2: (String) -> Unit,
    private val p3: (String) -> Unit,
    private val p4: (String, String) -> Unit,
    private val p5: Int,
    private val p6: Int
) : (Composer, Int) -> Unit {
    override fun invoke(composer: Composer, changed: Int) {
        // p2 and p3 share the (String) -> Unit type, and p5 and p6 are both Int. Field order must
        // therefore follow ConversationTimeline's parameters.
        ConversationTimeline(p0, p1, p2, p3, p4, p5, p6, composer, changed)
    }
}
