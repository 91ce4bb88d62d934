package com.dortanex.core

/**
 * Gabarit Markdown d'un projet et extraction sûre de sections.
 */
object ProjectMarkdown {

    const val OBJECTIFS = "Objectifs"
    const val TACHES = "Tâches"
    const val TODO = "Todo"
    const val DOING = "Doing"
    const val DONE = "Done"

    /**
     * Gabarit d'un projet tout juste créé. `name` pré-remplit le H1 ; les sections sont
     * vides (Description, Objectifs, tâches).
     */
    fun template(name: String): String = buildString {
        appendLine("# ${name.ifBlank { "projet" }}")
        appendLine()
        appendLine("## $DESCRIPTION")
        appendLine()
        appendLine("## $OBJECTIFS")
        appendLine("- ")
        appendLine()
        appendLine("## $TACHES")
        appendLine()
        appendLine("### $TODO")
        appendLine("- [ ] ")
        appendLine()
        appendLine("### $DOING")
        appendLine("- [ ] ")
        appendLine()
        appendLine("### $DONE")
        appendLine("")
        appendLine()
        appendLine("## $NOTES")
    }.trimEnd()

    /** Titres des sections H2 Description et Notes. */
    const val DESCRIPTION = "Description"
    const val NOTES = "Notes"

    /**
     * Recompose un projet.md complet à partir de ses sections. Structure fixe :
     * Description, Objectifs, Tâches (Todo/Doing/Done), Notes.
     */
    fun compose(
        name: String,
        description: String = "",
        objectifs: String = "",
        todo: String = "",
        doing: String = "",
        done: String = "",
        notes: String = "",
    ): String = buildString {
        appendLine("# ${name.ifBlank { "projet" }}")
        appendLine()
        appendSection("## $DESCRIPTION", description)
        appendSection("## $OBJECTIFS", objectifs)
        appendLine("## $TACHES")
        appendLine()
        appendSection("### $TODO", todo)
        appendSection("### $DOING", doing)
        appendSection("### $DONE", done)
        appendSection("## $NOTES", notes)
    }.trimEnd()

    private fun StringBuilder.appendSection(header: String, body: String) {
        appendLine(header)
        appendLine()
        appendLine(body.trim())
        appendLine()
    }

    /**
     * Corps (trimé) de la section `## <title>` d'un Markdown, sans l'en-tête, ou
     * chaîne vide si absente. Borne : le prochain titre H2 (`## `), quel qu'il soit.
     */
    fun sectionBody(markdown: String, title: String): String =
        bodyAfter(markdown, "## $title") { it.startsWith("## ") }

    /**
     * Corps (trimé) de la sous-section `### <title>`, ou vide si absente. Borne : le
     * prochain titre H2 (`## `) ou H3 (`### `).
     */
    fun subSectionBody(markdown: String, title: String): String =
        bodyAfter(markdown, "### $title") { it.startsWith("## ") || it.startsWith("### ") }

    /** Corps (trimé) des lignes qui suivent `header` jusqu'à un titre satisfaisant [isBoundary]. */
    private fun bodyAfter(
        markdown: String,
        header: String,
        isBoundary: (String) -> Boolean,
    ): String {
        val lines = markdown.lines()
        val start = lines.indexOfFirst { it.trim() == header }
        if (start < 0) return ""
        val body = mutableListOf<String>()
        for (i in (start + 1) until lines.size) {
            val trimmed = lines[i].trim()
            if (isBoundary(trimmed)) break
            body += lines[i]
        }
        return body.joinToString("\n").trim()
    }

    /**
     * Extrait le Markdown pur d'une sortie agent : retire d'éventuelles clôtures de bloc
     * de code (```markdown … ```) ainsi que l'espace autour.
     */
    fun extract(raw: String): String {
        var text = raw.trim()
        if (text.startsWith("```")) {
            val firstBreak = text.indexOf('\n')
            if (firstBreak >= 0) text = text.substring(firstBreak + 1)
            val closing = text.lastIndexOf("```")
            if (closing >= 0) text = text.substring(0, closing)
        }
        return text.trim()
    }
}
