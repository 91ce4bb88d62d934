/*
 * Ends a cloud file read by clearing the runtime's loading flag.
 */
package com.dortanex.android

internal class OpenCloudFileFinished(private val runtime: DortanexRuntime) {
    suspend fun invoke() {
        runtime.cloudLoading = false
    }
}
