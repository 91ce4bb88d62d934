/*
 * Hands one dialogue event to the handle method of the runtime's orchestrator.
 */
package com.dortanex.android

import com.dortanex.core.DialogueEvent

internal class PipelineHandler(private val runtime: DortanexRuntime, private val event: DialogueEvent) {
    suspend fun invoke() {
        runtime.orchestrator.handle(event)
    }
}
