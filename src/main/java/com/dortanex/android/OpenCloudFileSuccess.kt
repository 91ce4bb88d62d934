/*
 * Stores the text that was read as the runtime's opened cloud file content.
 */
package com.dortanex.android

internal class OpenCloudFileSuccess(private val runtime: DortanexRuntime, private val content: String) {
    suspend fun invoke() {
        runtime.cloudFileContent = content
    }
}
