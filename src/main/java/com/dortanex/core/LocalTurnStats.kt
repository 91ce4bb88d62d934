/*
 * Holds timing and token counts for one local generation turn.
 */
package com.dortanex.core

/**
 * Métriques d’un tour de génération locale.
 */
data class LocalTurnStats(
    val promptTokens: Int,
    val cachedTokens: Int,
    val outputTokens: Int,
    val promptMs: Long,
    val generationMs: Long
) {
    /**
     * For example, 120 tokens in 2000 ms gives 120 * 1000 / 2000 = 60.0; a zero or negative time
     * gives 0.0 instead of dividing by zero.
     */
    val tokensPerSecond: Double
        get() = if (generationMs <= 0L) 0.0 else outputTokens * 1_000.0 / generationMs
}
