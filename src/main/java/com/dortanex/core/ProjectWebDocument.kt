/*
 * Merges separate HTML, CSS and JS texts into one page. The style tag goes before the first
 * closing head tag, then the script tag before the first closing body tag, both matched
 * case-insensitively.
 */
package com.dortanex.core

/**
 * Composition pure du document rendu par le visualiseur : le CSS est injecté avant
 * </head>, le JS avant </body>.
 */
object ProjectWebDocument {

    fun render(html: String, css: String, js: String): String {
        var document = html
        if (css.isNotBlank()) {
            val tag = "<style>\n$css\n</style>"
            // Blank CSS adds nothing; without a closing head tag the style is prepended.
            document = if (document.contains("</head>", ignoreCase = true)) {
                // escapeReplacement stops "$" or backslashes in the CSS from being read as group
                // references.
                document.replaceFirst(Regex("</head>", RegexOption.IGNORE_CASE), Regex.escapeReplacement("$tag\n</head>"))
            } else {
                "$tag\n$document"
            }
        }
        if (js.isNotBlank()) {
            val tag = "<script>\n$js\n</script>"
            // Without a closing body tag the script is appended at the end.
            document = if (document.contains("</body>", ignoreCase = true)) {
                document.replaceFirst(Regex("</body>", RegexOption.IGNORE_CASE), Regex.escapeReplacement("$tag\n</body>"))
            } else {
                "$document\n$tag"
            }
        }
        return document
    }
}
