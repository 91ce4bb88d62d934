package com.dortanex.android

import androidx.compose.runtime.Composable

// Holds the captured arguments and forwards them to SttPane.
class SttPaneContent(
    private val runtime: DortanexRuntime,
    private val sample: SttSample?,
    private val onLoad: () -> Unit,
    private val onCheck: () -> Unit,
    private val onPrevious: () -> Unit,
    private val onNext: () -> Unit,
    private val onListen: () -> Unit,
    private val onReadReference: () -> Unit,
    private val onBack: () -> Unit
) {
    @Composable
    operator fun invoke() {
        // The seven () -> Unit values onLoad to onBack share one type, so swapping any two still
        // compiles but silently swaps their handlers.
        SttPane(runtime, sample, onLoad, onCheck, onPrevious, onNext, onListen, onReadReference, onBack)
    }
}
