/*
 * Exposes a project-file reading tool to a language-model caller. The spec declares one required
 * string argument, "nom". execute reads that argument, resolves it with readTolerant against the
 * ProjectFileStore, and returns the content between dashed lines.
 */
package com.dortanex.core

import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/**
 * Outil de lecture du contenu d'un fichier du projet.
 * Le nom donné peut être approché ; s'il n'est pas retrouvé, la réponse
 * est celle de [notFound].
 */
class ReadProjectFileTool(private val files: ProjectFileStore) : LlmTool {
    override val spec = LlmToolSpec(
        name = NAME,
        description = "Lit le contenu d'un fichier du projet. À utiliser avant de le corriger ou d'en supprimer une partie.",
        parameters = buildJsonObject {
            put("type", "object")
            putJsonObject("properties") {
                putJsonObject("nom") {
                    put("type", "string")
                    put("description", "Chemin du fichier, par exemple documents/<projet>/notes.md ou webpages/index.html. Un simple nom suffit si le contexte est clair (notes.md, index.html) ; un nom approché ou dicté (« patient luc moreau ») est aussi retrouvé")
                }
            }
            putJsonArray("required") { add("nom") }
        },
    )

    override suspend fun execute(argumentsJson: String): String {
        // When no "nom" value is obtained, a plain message is returned instead of failing.
        val name = stringArgument(argumentsJson, "nom") ?: return "Aucun nom de fichier fourni."
        // The resolved path, not the given name, is echoed back, so an approximate name shows
        // which file matched; a null result goes to notFound.
        val (path, content) = readTolerant(files, name) ?: return notFound(files, name)
        return "Contenu de « $path » :\n---\n$content\n---"
    }

    companion object {
        const val NAME = "lire_fichier_projet"
    }
}
