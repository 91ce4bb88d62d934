package com.dortanex.android.ui

import com.dortanex.android.llm.LocalEngineState
import com.dortanex.android.llm.ModelDownloadState
import com.dortanex.core.LocalModel
import com.dortanex.core.LocalTurnStats

/** What the local AI section of the settings shows, and its actions. */
class LocalAiUi(
    /** False when the native engine cannot run on this device. */
    val supported: Boolean,
    val isInstalled: (LocalModel) -> Boolean,
    val download: ModelDownloadState,
    val engine: LocalEngineState,
    /** Stats of the last local generation, null before the first one. */
    val stats: LocalTurnStats?,
    /** Context size of the engine, in tokens. */
    val contextSize: Int,
    /**
     * Changes whenever a model file is installed or deleted, since [isInstalled] reads the files
     * and is not observable by itself.
     */
    val revision: Int,
    val onDownload: (LocalModel) -> Unit,
    val onCancel: () -> Unit,
    val onDelete: (LocalModel) -> Unit,
)
