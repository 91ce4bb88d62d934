/*
 * Imports image URIs into the project's storage by project name, returning the strings the store
 * yields.
 */
package com.dortanex.android

import android.net.Uri
import com.dortanex.android.project.ProappliStorage
import com.dortanex.core.StoredProject

internal class ImportProjectImagesAction(private val store: ProappliStorage, private val project: StoredProject, private val uris: List<Uri>) {
    suspend fun invoke(): List<String> =
        store.importImages(project.name, uris)
}
