/*
 * Replaces the runtime's projectImages with the list the storage returns for the project's name.
 */
package com.dortanex.android

import com.dortanex.android.project.ProappliStorage
import com.dortanex.core.StoredProject

internal fun DortanexRuntime.loadProjectImages(store: ProappliStorage, project: StoredProject) {
    projectImages = store.listImages(project.name)
}
