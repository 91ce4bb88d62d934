/*
 * After an image is saved, reloads the project's image list from storage and reports the saved
 * path in the save message.
 */
package com.dortanex.android

import com.dortanex.android.project.ProappliStorage
import com.dortanex.core.StoredProject

internal class SavedImageRefresh(
    private val runtime: DortanexRuntime,
    private val store: ProappliStorage,
    private val project: StoredProject,
    private val path: String,
) {
    fun run() {
        runtime.projectImages = store.listImages(project.name)
        runtime.imageSaveMessage = "Image enregistrée : $path"
    }
}
