package com.dortanex.core

import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

/**
 * Outil de listage des fichiers du projet : donne au modèle les chemins à passer aux outils de
 * lecture, d'écriture et de suppression.
 */
class ListProjectFilesTool(private val files: ProjectFileStore) : LlmTool {
    override val spec = LlmToolSpec(
        name = NAME,
        description = "Liste les fichiers du projet (projet.md, notes et documents, fichiers web). " +
            "À utiliser pour connaître le chemin exact d'un fichier avant de le lire, le modifier ou le supprimer.",
        parameters = buildJsonObject {
            put("type", "object")
            // The tool takes no argument.
            putJsonObject("properties") {}
        },
    )

    override suspend fun execute(argumentsJson: String): String {
        val names = files.list()
        if (names.isEmpty()) return "Aucun fichier dans le projet."
        // One path per line, in the store's order.
        return "Fichiers du projet :\n" + names.joinToString("\n") { "- $it" }
    }

    companion object {
        const val NAME = "lister_fichiers_projet"
    }
}
