/*
 * Writes the updated project markdown, then saves the conversation, and returns the asset listing
 * read afterwards, so the listing reflects both writes in the same storage.
 */
package com.dortanex.android

import com.dortanex.android.project.ProappliStorage
import com.dortanex.core.ProjectAsset
import com.dortanex.core.StoredConversation
import com.dortanex.core.StoredProject

internal fun saveProjectAssets(
    store: ProappliStorage,
    project: StoredProject,
    updated: String,
    conversation: StoredConversation,
): List<ProjectAsset> {
    store.writeProjectMarkdown(project.name, updated)
    store.saveDiscussion(project.name, conversation)
    return store.listAssets(project.name)
}
