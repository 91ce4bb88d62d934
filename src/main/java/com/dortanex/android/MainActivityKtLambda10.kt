package com.dortanex.android

import androidx.compose.runtime.Composable
import com.dortanex.core.DialogueState

// Holds the captured arguments and forwards them to ProjectStatus.
class MainActivityKtLambda10(
    private val p0: String,
    private val p1: Boolean,
    private val p2: DialogueState,
    private val p3: Boolean,
    private val p4: () -> Unit,
    private val p5: () -> Unit,
    private val p6: (String) -> Unit,
    private val p7: (String) -> Unit,
    private val p8: (String) -> Unit,
    private val p9: () -> Unit,
    private val p10: List<String>
) {
    /**
     * Runs on each recomposition of this slot. It always calls ProjectStatus with the same
     * captured values.
     */
    @Composable
    operator fun invoke() {
        // Arguments are passed by position. Several share a type, so reordering fields still
        // compiles but sends values to the wrong parameters.
        ProjectStatus(p0, p1, p2, p3, p4, p5, p6, p7, p8, p9, p10)
    }
}
