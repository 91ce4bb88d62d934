package com.dortanex.android

import com.dortanex.android.project.ProappliStorage

/** Écrit le contenu en UTF-8 dans le fichier cible. */
internal fun writeCloudContent(store: ProappliStorage, target: String, content: String): Boolean {
    // Encoded explicitly as UTF-8; the store's Boolean result is returned unchanged.
    val bytes = content.toByteArray(Charsets.UTF_8)
    return store.writeBytes(target, bytes)
}
