/*
 * Collects model download states and writes each emitted value to the runtime's modelDownload, so
 * only the latest one is kept.
 */
package com.dortanex.android

import com.dortanex.android.llm.ModelDownloadState
import kotlinx.coroutines.flow.FlowCollector

class ModelDownloadStateCollector(
    private val runtime: DortanexRuntime
) : FlowCollector<ModelDownloadState> {
    override suspend fun emit(value: ModelDownloadState) {
        runtime.modelDownload = value
    }
}
