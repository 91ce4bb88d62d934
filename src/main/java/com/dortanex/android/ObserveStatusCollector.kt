/*
 * Passes each emitted dialogue status first to the speaker's onState, then to the runtime's
 * commitStatus.
 */
package com.dortanex.android

import com.dortanex.core.DialogueStatus
import kotlinx.coroutines.flow.FlowCollector

internal class ObserveStatusCollector(private val runtime: DortanexRuntime) : FlowCollector<DialogueStatus> {
    override suspend fun emit(value: DialogueStatus) {
        runtime.speaker.onState(value)
        runtime.commitStatus(value)
    }
}
