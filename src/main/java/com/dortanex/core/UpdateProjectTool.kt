/*
 * Exposes a tool that lets the LLM rewrite the current project's Markdown file section by section.
 * `execute` parses the JSON arguments and reads the current Markdown once. It takes each section
 * from the arguments when given, or else from that existing text. It then rebuilds the whole
 * document with `ProjectMarkdown.compose` and hands it to the injected writer. The three lambdas
 * are called on every execution, so the name and content are read fresh each time.
 */
package com.dortanex.core

import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

/**
 * Outil `mettre_a_jour_projet` : le LLM ré-écrit le fichier Markdown du projet via [writeMarkdown].
 * Les champs omis gardent leur contenu actuel.
 */
class UpdateProjectTool(
    private val projectName: () -> String,
    private val currentMarkdown: () -> String,
    private val writeMarkdown: suspend (String) -> String,
) : LlmTool {

    /**
     * The schema lists six string properties and no `required` array, so the LLM may send any
     * subset, including none.
     */
    override val spec = LlmToolSpec(
        name = TOOL_NAME,
        description = "Met à jour le fichier projet.md du projet courant (description, objectifs, tâches Todo/Doing/Done, notes). " +
            "À utiliser dès que l'utilisateur demande de mettre à jour, de noter ou d'organiser le projet. " +
            "Fournis au moins les champs concernés ; les champs omis gardent leur contenu actuel.",
        parameters = buildJsonObject {
            put("type", "object")
            putJsonObject("properties") {
                putJsonObject("description") { put("type", "string"); put("description", "Description du projet") }
                putJsonObject("objectifs") { put("type", "string"); put("description", "Objectifs, un par ligne, en puces Markdown") }
                putJsonObject("todo") { put("type", "string"); put("description", "Tâches à faire, puces Markdown `- [ ]`") }
                putJsonObject("doing") { put("type", "string"); put("description", "Tâches en cours, puces Markdown `- [ ]`") }
                putJsonObject("done") { put("type", "string"); put("description", "Tâches terminées, puces Markdown cochées `- [x]`") }
                putJsonObject("notes") { put("type", "string"); put("description", "Notes libres") }
            }
        },
    )

    override suspend fun execute(argumentsJson: String): String {
        // `runCatching` also covers `.jsonObject` throwing on valid JSON that is not an object,
        // such as `[]`. Either case returns a message to the LLM instead of failing the call.
        val args = runCatching { LlmJson.instance.parseToJsonElement(argumentsJson).jsonObject }.getOrNull()
            ?: return "Arguments de mise à jour illisibles."
        // Read once, so that every fallback section comes from the same snapshot of the file.
        val current = currentMarkdown()
        // A non-blank string argument wins. A missing key, JSON null, blank text or non-primitive
        // value such as an array falls back to the existing section. For example, `{"notes":"  "}`
        // keeps the current notes.
        fun field(key: String, section: String) =
            (args[key] as? JsonPrimitive)?.contentOrNull?.takeIf { it.isNotBlank() }
                ?: ProjectMarkdown.sectionBody(current, section)
        // Same rule as `field`, but the fallback reads a sub-section body; it is used for the
        // three task lists.
        fun subField(key: String, section: String) =
            (args[key] as? JsonPrimitive)?.contentOrNull?.takeIf { it.isNotBlank() }
                ?: ProjectMarkdown.subSectionBody(current, section)

        // The whole file is recomposed every time, so sections are always written in this fixed
        // order, whatever order the Markdown had before.
        val markdown = ProjectMarkdown.compose(
            name = projectName(),
            description = field("description", ProjectMarkdown.DESCRIPTION),
            objectifs = field("objectifs", ProjectMarkdown.OBJECTIFS),
            todo = subField("todo", ProjectMarkdown.TODO),
            doing = subField("doing", ProjectMarkdown.DOING),
            done = subField("done", ProjectMarkdown.DONE),
            notes = field("notes", ProjectMarkdown.NOTES),
        )
        // Whatever string the writer returns becomes the tool's result for the LLM.
        return writeMarkdown(markdown)
    }

    companion object {
        const val TOOL_NAME: String = "mettre_a_jour_projet"
    }
}
