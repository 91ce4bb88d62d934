package com.dortanex.android

import com.dortanex.core.CloudFilesException

/** Erreur cloud : son message remonte tel quel. */
internal fun reportCloudError(onResult: (String) -> Unit, error: CloudFilesException) {
    // A generic text is used only when the exception carries no message.
    onResult(error.message ?: "Échec du téléchargement.")
}
