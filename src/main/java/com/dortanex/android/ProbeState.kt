/*
 * Probe lifecycle: idle, running, then either an answer with its elapsed time or a failure
 * message.
 */
package com.dortanex.android

sealed interface ProbeState {
    data object Idle : ProbeState

    data object Running : ProbeState

    data class Success(
        val answer: String,
        val elapsedMillis: Long,
    ) : ProbeState

    data class Failure(
        val message: String,
    ) : ProbeState
}
