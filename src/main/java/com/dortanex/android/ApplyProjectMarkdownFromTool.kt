/*
 * Stores the given markdown and assets on the runtime, then calls applyProjectContext and then
 * touchProject with the project's name, in that order.
 */
package com.dortanex.android

import com.dortanex.core.ProjectAsset
import com.dortanex.core.StoredProject

internal fun DortanexRuntime.applyProjectMarkdownFromTool(
    markdown: String,
    assets: List<ProjectAsset>,
    project: StoredProject
) {
    projectMarkdown = markdown
    projectAssets = assets
    applyProjectContext()
    touchProject(project.name)
}
