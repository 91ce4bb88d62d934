package com.dortanex.core

import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject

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

/**
 * Lecture tolérante : exact d'abord, puis fichier le plus proche.
 * Renvoie le nom effectivement trouvé et son contenu, ou null.
 */
suspend fun readTolerant(files: ProjectFileStore, name: String): Pair<String, String>? {
    // An exact name wins even when other names resemble it, and empty content still counts as
    // found.
    files.read(name)?.let { return name to it }
    // list() is only called when the exact read misses.
    val match = FileNameMatcher.bestMatch(name, files.list()) ?: return null
    // If the matched name can no longer be read, the result is null.
    val content = files.read(match) ?: return null
    return match to content
}

/** Message « introuvable », avec les fichiers proches s'il y en a. */
suspend fun notFound(files: ProjectFileStore, name: String): String {
    // Suggestions come from the current listing, so an empty project gets the generic message.
    val close = FileNameMatcher.suggestions(name, files.list())
    return if (close.isEmpty()) {
        "Fichier introuvable : $name. Utilise lister_fichiers_projet pour voir les fichiers disponibles."
    } else {
        "Fichier introuvable : $name. Fichiers proches (demande lequel à l'utilisateur) :\n" +
            close.joinToString("\n") { "- $it" }
    }
}

/** Extrait un argument texte non vide des arguments JSON d'un appel d'outil. */
internal fun stringArgument(argumentsJson: String, key: String): String? =
    runCatching { LlmJson.instance.parseToJsonElement(argumentsJson).jsonObject[key] }
        .getOrNull()
        ?.let { it as? JsonPrimitive }
        ?.contentOrNull
        ?.takeIf { it.isNotBlank() }
