/*
 * Publishes a fetched listing and its path to the runtime and clears any previously opened file
 * content.
 */
package com.dortanex.android

import com.dortanex.core.CloudFile

internal class LoadCloudFilesSuccess(private val runtime: DortanexRuntime, private val files: List<CloudFile>, private val path: String) {
    suspend fun invoke() {
        runtime.cloudFiles = files
        runtime.cloudPath = path
        runtime.cloudFileContent = null
    }
}
