/*
 * Reports other listing failures as the cloud error, and a null message becomes a network-error
 * wording.
 */
package com.dortanex.android

internal class LoadCloudFilesGenericFailure(private val runtime: DortanexRuntime, private val erreur: Exception) {
    suspend fun invoke() {
        runtime.cloudError = "Accès cloud impossible : ${erreur.message ?: "erreur réseau"}"
    }
}
