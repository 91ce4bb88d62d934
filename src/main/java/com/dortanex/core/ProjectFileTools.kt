package com.dortanex.core

/** Outils (function calling) exposant le [ProjectFileStore] au modèle. */
object ProjectFileTools {
    /**
     * List order is the order the tools are offered to the model.
     */
    fun all(files: ProjectFileStore): List<LlmTool> = listOf(
        ListProjectFilesTool(files),
        ReadProjectFileTool(files),
        WriteProjectFileTool(files),
        DeleteProjectFileTool(files),
    )
}
