/*
 * After a cloud file write, refreshes the runtime's cached project assets, images and webpages
 * from storage and reports the outcome through onResult. A failed write only reports an error and
 * leaves those lists unchanged.
 */
package com.dortanex.android

import com.dortanex.android.project.ProappliStorage
import com.dortanex.core.StoredProject

/** Applique le résultat de l'écriture du fichier cloud dans le projet. */
internal fun DortanexRuntime.finishCloudDownload(
    written: Boolean,
    store: ProappliStorage,
    project: StoredProject,
    onResult: (String) -> Unit,
    target: String,
) {
    if (written) {
        projectAssets = store.listAssets(project.name)
        projectImages = store.listImages(project.name)
        // Unlike assets and images, webpages are listed without the project name.
        webpages = store.listWebpages()
        onResult("Téléchargé dans le projet : $target")
    } else {
        onResult("Écriture impossible dans le dossier du projet.")
    }
}
