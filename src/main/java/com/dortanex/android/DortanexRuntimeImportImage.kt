package com.dortanex.android

import com.dortanex.android.project.ProappliStorage

/**
 * Enregistre les octets téléchargés dans les images du projet et renvoie le chemin obtenu.
 */
internal fun importImage(
    store: ProappliStorage,
    nom: String,
    bytes: ByteArray,
    mime: String,
    ): String? {
    // The returned path is the one chosen by importImageBytes, which may differ from nom.
    return store.importImageBytes("", nom, bytes, mime)
}
