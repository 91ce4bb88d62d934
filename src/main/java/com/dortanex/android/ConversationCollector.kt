/*
 * Appends each string emitted by a flow to the caller's StringBuilder, in emission order.
 */
package com.dortanex.android

import kotlinx.coroutines.flow.FlowCollector

internal class ConversationCollector(
    private val collected: StringBuilder,
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        collected.append(value)
    }
}
