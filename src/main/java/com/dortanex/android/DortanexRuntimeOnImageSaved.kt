package com.dortanex.android

import com.dortanex.android.project.ProappliStorage

/**
 * Fin de téléchargement : l'image est dans le projet.
 */
internal fun DortanexRuntime.onImageSaved(
    store: ProappliStorage,
    toast: (String) -> Unit,
    chemin: String,
) {
    // The list is reloaded before the toast, so the new image already appears in it.
    projectImages = store.listImages("") // rafraîchit la liste des images
    toast("Image enregistrée : $chemin")
}
