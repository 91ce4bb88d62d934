/*
 * Stores an open-file failure's exception message as the runtime's cloud error.
 */
package com.dortanex.android

import com.dortanex.core.CloudFilesException

internal class OpenCloudFileFailure(private val runtime: DortanexRuntime, private val erreur: CloudFilesException) {
    suspend fun invoke() {
        runtime.cloudError = erreur.message
    }
}
