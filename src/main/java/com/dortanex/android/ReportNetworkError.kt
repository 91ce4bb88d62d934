package com.dortanex.android

/** Signale une erreur inattendue pendant le téléchargement. */
internal fun reportNetworkError(onResult: (String) -> Unit, error: Exception) {
    // Always prefixed; a null message becomes the network-error placeholder text.
    onResult("Échec du téléchargement : ${error.message ?: "erreur réseau"}")
}
