package com.dortanex.android

import androidx.compose.runtime.Composable

// Holds the captured arguments and forwards them to SttPane.
class MainActivityKtLambda37(
    private val p0: DortanexRuntime,
    private val p1: SttSample?,
    private val p2: () -> Unit,
    private val p3: () -> Unit,
    private val p4: () -> Unit,
    private val p5: () -> Unit,
    private val p6: () -> Unit,
    private val p7: () -> Unit,
    private val p8: () -> Unit
) {
    @Composable
    operator fun invoke() {
        // The seven () -> Unit values p2 to p8 share one type, so swapping any two still compiles
        // but silently swaps their handlers.
        SttPane(p0, p1, p2, p3, p4, p5, p6, p7, p8)
    }
}
