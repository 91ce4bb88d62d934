/*
 * Lets the language model delete one project file. The spec describes the call as a JSON Schema
 * object with one required string, `nom`. The execute method reads that string from the arguments
 * and passes it to the file store's delete method.
 */
package com.dortanex.core

import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/**
 * Exposes [ProjectFileStore.delete] to the LLM as a function tool taking the
 * file name in the `nom` argument.
 */
class DeleteProjectFileTool(
    private val files: ProjectFileStore,
) : LlmTool {
    override val spec = LlmToolSpec(
        name = NAME,
        description = "Supprime un fichier du projet. À utiliser uniquement " +
            "quand l'utilisateur demande explicitement de supprimer le fichier " +
            "entier.",
        parameters = buildJsonObject {
            put("type", "object")
            putJsonObject("properties") {
                putJsonObject("nom") {
                    put("type", "string")
                    put("description", "Nom du fichier à supprimer")
                }
            }
            putJsonArray("required") { add("nom") }
        },
    )

    override suspend fun execute(argumentsJson: String): String {
        // When stringArgument gives null, the store is never called, and the model gets a fixed
        // French message back instead.
        val name = stringArgument(argumentsJson, "nom")
            ?: return "Aucun nom de fichier fourni."
        // The store's returned string goes back unchanged as the tool's result.
        return files.delete(name)
    }

    companion object {
        const val NAME = "supprimer_fichier_projet"
    }
}
