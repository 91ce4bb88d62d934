/*
 * Gives the language model a tool that writes, appends to or edits one project file through
 * ProjectFileStore. The spec pairs the tool name with a description and a JSON schema of its
 * arguments. execute reads those arguments from the raw JSON and picks a branch by mode. It
 * returns either a French message or the string produced by the store. The two targeted modes
 * share replaceIn, which reads the file, checks that the passage occurs exactly once and writes
 * the whole updated text back.
 */
package com.dortanex.core

import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/**
 * Outil : créer ou modifier un fichier projet (projet.md, note, code .md/.txt/.py/.kv ou fichier
 * web .html/.css/.js).
 */
class WriteProjectFileTool(private val files: ProjectFileStore) : LlmTool {

    /**
     * The description tells the model which modes exist and that "ancien" must match exactly once;
     * replaceIn enforces that last rule.
     */
    override val spec =
        LlmToolSpec(
            NAME,
            "Crée ou modifie un fichier texte du projet : projet.md, note ou code .md/.txt/.py/" +
                ".kv (sous documents/<projet>/) ou fichier web .html/.css/.js (sous webpages/). " +
                "Pour les gros fichiers, n'écris PAS tout le contenu : utilise le mode ciblé. Modes " +
                ": « remplacer » (défaut) écrit tout le contenu ; « ajouter » concatène à la fin ; " +
                "« remplacer_texte » remplace un passage précis (paramètres « ancien » et " +
                "« contenu ») ; « supprimer_texte » retire un passage précis (paramètre « ancien »). " +
                "Le passage « ancien » doit être recopié exactement et n'apparaître qu'une seule " +
                "fois. Le type est déduit de l'extension.",
            buildJsonObject {
                put("type", "object")
                putJsonObject("properties") {
                    putJsonObject("nom") {
                        put("type", "string")
                        put(
                            "description",
                            "Chemin du fichier, par exemple documents/<projet>/notes.md ou webpages/index.html",
                        )
                    }
                    putJsonObject("contenu") {
                        put("type", "string")
                        put(
                            "description",
                            "Contenu à écrire, ou nouveau texte en mode remplacer_texte",
                        )
                    }
                    putJsonObject("ancien") {
                        put("type", "string")
                        put(
                            "description",
                            "Passage exact à cibler (remplacer_texte / supprimer_texte)",
                        )
                    }
                    putJsonObject("mode") {
                        put("type", "string")
                        put(
                            "enum",
                            buildJsonArray {
                                add("remplacer")
                                add("ajouter")
                                add("remplacer_texte")
                                add("supprimer_texte")
                            },
                        )
                        put(
                            "description",
                            "remplacer (défaut), ajouter, remplacer_texte, supprimer_texte",
                        )
                    }
                }
                // Only "nom" is required by the schema; each mode checks its other arguments in
                // execute.
                putJsonArray("required") { add("nom") }
            },
        )

    override suspend fun execute(argumentsJson: String): String {
        val name = stringArgument(argumentsJson, "nom") ?: return "Aucun nom de fichier fourni."
        // The mode is lowercased, so "Ajouter" selects the append branch; a missing mode falls to
        // full replacement, and any other value gets the unknown-mode message.
        return when (stringArgument(argumentsJson, "mode")?.lowercase()) {
            "ajouter" -> {
                // In each branch a missing argument returns a message to the model instead of
                // throwing, and nothing is written.
                val content = stringArgument(argumentsJson, "contenu") ?: return "Aucun contenu fourni."
                files.append(name, content)
            }
            "remplacer_texte" -> {
                val old = stringArgument(argumentsJson, "ancien")
                    ?: return "Précise le passage à remplacer (paramètre « ancien »)."
                val new = stringArgument(argumentsJson, "contenu")
                    ?: return "Précise le nouveau texte (paramètre « contenu »)."
                replaceIn(name, old, new)
            }
            "supprimer_texte" -> {
                val old = stringArgument(argumentsJson, "ancien")
                    ?: return "Précise le passage à supprimer (paramètre « ancien »)."
                // Deletion is a replacement by the empty string, under the same uniqueness checks.
                replaceIn(name, old, "")
            }
            "remplacer", null -> {
                val content = stringArgument(argumentsJson, "contenu") ?: return "Aucun contenu fourni."
                files.write(name, content)
            }
            else -> "Mode inconnu : utilise remplacer, ajouter, remplacer_texte ou supprimer_texte."
        }
    }

    /** Remplace l'unique occurrence de [old] par [new] dans le fichier [requested] (tolérant). */
    private suspend fun replaceIn(requested: String, old: String, new: String): String {
        // readTolerant returns the name it resolved together with the content; a null result gives
        // the not-found message instead.
        val (name, content) = readTolerant(files, requested) ?: return notFound(files, requested)
        val start = content.indexOf(old)
        if (start < 0) {
            return "Le passage à modifier est introuvable dans « $name » (il doit être recopié exactement)."
        }
        // Searching again from start + 1 also catches overlapping occurrences: "aa" in "aaa" is
        // found at 0 and at 1, so it is rejected.
        if (content.indexOf(old, start + 1) >= 0) {
            return "Ce passage apparaît plusieurs fois dans « $name » ; inclus plus de contexte dans « ancien »."
        }
        // Example: content "un deux trois", old "deux" and new "2" give start 3 and "un 2 trois".
        val updated = content.substring(0, start) + new + content.substring(start + old.length)
        // The whole updated content is written, not a patch, under the resolved name rather than
        // the requested one.
        return files.write(name, updated)
    }

    companion object {
        const val NAME = "ecrire_fichier_projet"
    }
}
