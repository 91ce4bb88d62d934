/*
 * Turns Markdown into plain text through a fixed chain of regex replacements, after first swapping
 * any leading YAML front matter for its title. cleanWithSegments splits the source at bold spans
 * and runs clean on each piece separately, so each segment is cleaned without its neighbours. Both
 * entry points share the precompiled patterns and stripFrontmatter.
 */
package com.dortanex.core

/**
 * Retire la mise en forme Markdown d'un texte ; `cleanWithSegments` isole en
 * plus les passages en gras.
 */
object MarkdownTextCleaner {
    data class EmphasizedSegment(val text: String, val emphasized: Boolean)

    /**
     * Matches a line of three or more of the same -, * or _ character, spaces allowed, such as "-
     * - -" or "***".
     */
    private val RULE = Regex("(?m)^\\s*([-*_])(\\s*\\1){2,}\\s*$")
    /**
     * Removes only the hashes and the space after them, so the heading text stays.
     */
    private val HEADING = Regex("(?m)^\\s{0,3}#{1,6}\\s*")
    private val QUOTE = Regex("(?m)^\\s*>+\\s?")
    private val BULLET = Regex("(?m)^\\s*[-*+]\\s+")
    private val NUMBERED = Regex("(?m)^\\s*\\d+[.)]\\s+")
    private val IMAGE = Regex("!\\[[^\\]]*\\]\\([^)]*\\)")
    private val LINK = Regex("\\[([^\\]]*)\\]\\([^)]*\\)")
    /**
     * Strips every run of *, _, ` or ~ anywhere, including underscores inside words such as
     * snake_case.
     */
    private val EMPHASIS = Regex("[*_`~]+")
    /**
     * Group 1 holds ** content and group 2 holds __ content; the lazy match makes "**a** and
     * **b**" two matches.
     */
    private val BOLD = Regex("\\*\\*(.+?)\\*\\*|__(.+?)__")
    /**
     * Matches only when --- is at the very start of the text and a closing --- line follows.
     */
    private val FRONTMATTER = Regex("(?s)^---\\s*\\n(.*?)\\n---\\s*\\n?")
    private val FRONTMATTER_TITLE = Regex("(?m)^\\s*title\\s*:\\s*[\"']?(.+?)[\"']?\\s*$")
    private val HORIZONTAL_SPACES = Regex("[ \\t\\x0B\\f]+")
    private val MULTI_NEWLINES = Regex("\\n{2,}")
    /**
     * Runs after spaces are collapsed, so at most one space remains on each side of a newline.
     */
    private val NEWLINE_PADDING = Regex(" ?\\n ?")

    fun clean(text: String): String {
        /**
         * RULE runs before BULLET so "- - -" is not read as a bullet. IMAGE runs before LINK,
         * which would otherwise leave "!alt".
         */
        return stripFrontmatter(text).replace(RULE, " ")
            // Code blocks go first, then code spans: both need their backticks, which the emphasis
            // rule removes.
            .replace("(?s)```.*?```".toRegex(), " ")
            .replace("`([^`]*?)`".toRegex(), "$1")
            .replace(HEADING, "")
            .replace(QUOTE, "")
            .replace(BULLET, "")
            .replace(NUMBERED, "")
            .replace(IMAGE, " ")
            .replace(LINK, "$1")
            .replace(EMPHASIS, "")
            .replace("!\\[[^\\]]*\\]\\([^)]*\\)".toRegex(), " ")
            .replace("https?://\\S+".toRegex(), " ")
            .replace(
                "\\b[A-Za-z0-9_-]{2,}\\.(?:jpg|jpeg|png|webp|gif|svg|mp3|mp4|pdf|zip|json|html?|css|js)\\b"
                    .toRegex(RegexOption.IGNORE_CASE),
                " "
            )
            .replace("\\[[0-9]{1,4}\\s*,\\s*[0-9]{1,4}\\]".toRegex(), " ")
            .replace(HORIZONTAL_SPACES, " ")
            .replace(MULTI_NEWLINES, "\n")
            .replace(NEWLINE_PADDING, "\n")
            .trim()
    }

    /**
     * For example, "Hi **there** you" gives ("Hi", false), ("there", true), ("you", false),
     * because clean trims each piece.
     */
    fun cleanWithSegments(text: String): List<EmphasizedSegment> {
        val source = stripFrontmatter(text)
        val segments = mutableListOf<EmphasizedSegment>()
        var cursor = 0
        for (match in BOLD.findAll(source)) {
            source.substring(cursor, match.range.first)
                .takeIf { it.isNotBlank() }
                ?.let { segments += EmphasizedSegment(clean(it), emphasized = false) }
            // When the __ alternative matched, group 1 is empty, so group 2 is used.
            val emphasized = match.groupValues[1].ifBlank { match.groupValues[2] }
            segments += EmphasizedSegment(clean(emphasized), emphasized = true)
            // range.last is inclusive, so adding 1 resumes just past the closing markers.
            cursor = match.range.last + 1
        }
        source.substring(cursor)
            .takeIf { it.isNotBlank() }
            ?.let { segments += EmphasizedSegment(clean(it), emphasized = false) }
        // Drops pieces that clean emptied, such as a chunk holding only a URL.
        return segments.filter { it.text.isNotBlank() }
    }

    // Remplace un en-tête YAML par son titre, s'il en a un.
    private fun stripFrontmatter(text: String): String {
        // Text without front matter is returned unchanged.
        val match = FRONTMATTER.find(text) ?: return text
        // Quotes around the title are optional; with no title, the whole header is removed.
        val title = FRONTMATTER_TITLE.find(match.groupValues[1])?.groupValues?.get(1)?.trim().orEmpty()
        return text.replaceRange(match.range, if (title.isBlank()) "" else title)
    }
}
