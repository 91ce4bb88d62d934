package com.dortanex.android

/** Échec réseau ou erreur inattendue pendant le téléchargement. */
internal fun onImageError(toast: (String) -> Unit, erreur: Exception) {
    // An exception with no message is shown with the generic network text.
    toast("Échec du téléchargement : ${erreur.message ?: "erreur réseau"}")
}
