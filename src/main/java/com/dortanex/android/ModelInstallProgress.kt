/*
 * Immutable snapshot of a model install, tracking bytes and file counts, from which the completion
 * fraction and finished flag are derived.
 */
package com.dortanex.android

data class ModelInstallProgress(
    val totalBytes: Long = 0,
    val readyBytes: Long = 0,
    val copiedBytes: Long = 0,
    val totalCount: Int = 0,
    val installedCount: Int = 0,
    val currentPath: String = "",
    val failedPath: String? = null,
) {
    /**
     * A zero total reads as complete; otherwise 30 ready plus 20 copied of 100 gives 0.5, clamped
     * to 0..1.
     */
    val fraction: Float
        get() =
            if (totalBytes <= 0L) {
                1f
            } else {
                ((readyBytes + copiedBytes).toFloat() / totalBytes.toFloat()).coerceIn(0f, 1f)
            }

    val isFinished: Boolean
        get() = failedPath == null && totalCount > 0 && installedCount >= totalCount

    companion object {
        val EMPTY = ModelInstallProgress()
    }
}
