/*
 * Writes the markdown under the project's name, then returns the storage's asset list for that
 * name; the list is read only after the write.
 */
package com.dortanex.android

import com.dortanex.android.project.ProappliStorage
import com.dortanex.core.ProjectAsset
import com.dortanex.core.StoredProject

internal fun projectMarkdownAssets(
    store: ProappliStorage,
    project: StoredProject,
    markdown: String
): List<ProjectAsset> {
    store.writeProjectMarkdown(project.name, markdown)
    return store.listAssets(project.name)
}
