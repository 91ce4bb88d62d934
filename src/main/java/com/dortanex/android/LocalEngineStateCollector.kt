/*
 * Receives each emitted local engine state, stores it on the runtime, and only then calls
 * syncLocalService, so the sync runs after the new value is set.
 */
package com.dortanex.android

import com.dortanex.android.llm.LocalEngineState
import kotlinx.coroutines.flow.FlowCollector

class LocalEngineStateCollector(
    private val runtime: DortanexRuntime
) : FlowCollector<LocalEngineState> {
    override suspend fun emit(value: LocalEngineState) {
        runtime.localEngineState = value
        runtime.syncLocalService()
    }
}
