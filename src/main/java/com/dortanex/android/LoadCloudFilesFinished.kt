/*
 * Ends a cloud listing attempt by clearing the runtime's loading flag.
 */
package com.dortanex.android

internal class LoadCloudFilesFinished(private val runtime: DortanexRuntime) {
    suspend fun invoke() {
        runtime.cloudLoading = false
    }
}
