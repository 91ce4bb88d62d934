/*
 * Reports other read failures as the cloud error, and a null message becomes a network-error
 * wording.
 */
package com.dortanex.android

internal class OpenCloudFileGenericFailure(private val runtime: DortanexRuntime, private val erreur: Exception) {
    suspend fun invoke() {
        runtime.cloudError = "Lecture impossible : ${erreur.message ?: "erreur réseau"}"
    }
}
