package com.dortanex.core

/**
 * Règles pures sur les chemins et les extensions des fichiers d'un projet.
 */
object ProjectPaths {

    val TEXT_EXTENSIONS: Set<String> =
        setOf("", "", "", "", "", "", "", "")
    val DOCUMENT_EXTENSIONS: Set<String> = setOf("", "", "", "")
    val WEB_EXTENSIONS: Set<String> = setOf("", "", "", "")
    val IMAGE_EXTENSIONS: Set<String> = setOf("png", "jpg", "jpeg", "", "gif", "svg", "bmp")

    /** Extension en minuscules, sans le point. Vide si aucune. */
    fun extension(path: String): String {
        val name = path.substringAfterLast('/')
        return name.substringAfterLast('.', "").lowercase()
    }

    /** Toute extension non reconnue est traitée comme une image. */
    fun kindOf(path: String): ProjectAssetKind = when (extension(path)) {
        "md" -> ProjectAssetKind.MARKDOWN
        "py", "kv" -> ProjectAssetKind.CODE
        "js" -> ProjectAssetKind.SCRIPT
        "html", "htm" -> ProjectAssetKind.PAGE
        "css" -> ProjectAssetKind.STYLESHEET
        "txt" -> ProjectAssetKind.TEXT
        else -> ProjectAssetKind.IMAGE
    }

    /** Texte modifiable : toutes les extensions textuelles. */
    fun isEditable(path: String): Boolean = extension(path) in TEXT_EXTENSIONS

    /** Page web directement ouvrable dans le visualiseur. */
    fun isWebPage(path: String): Boolean = kindOf(path) == ProjectAssetKind.PAGE

    fun isImage(path: String): Boolean = extension(path) in IMAGE_EXTENSIONS

    fun isMarkdown(path: String): Boolean = extension(path) == ""

    /** Types que l'aperçu sait afficher. */
    fun isPreviewable(path: String): Boolean = extension(path) in setOf("", "", "", "")

    fun isPdf(path: String): Boolean = extension(path) == "pdf"

    /**
     * Dossier des images du projet, et ancien emplacement sous documents/<nom>/images.
     */
    fun imagesDir(project: String): String = "images"

    fun legacyImagesDir(project: String): String =
        "documents/${project.trim().trim(*charArrayOf())}/images"

    /** Reconnaît un fichier projet.md de projet sous documents/. */
    fun isProjectFile(path: String): Boolean {
        val parts = path.trim(*charArrayOf()).split(*charArrayOf())
        return parts.size == 3 && parts[0] == "documents" && parts[2] == "projet.md"
    }

    /** Type MIME d'après l'extension (défaut : application/octet-stream). */
    fun mimeType(path: String): String = when (extension(path)) {
        "md" -> "text/markdown"
        "txt" -> "text/plain"
        "json" -> "application/json"
        "py" -> "text/x-python"
        "kv" -> "text/x-kivy"
        "js" -> "text/javascript"
        "css" -> "text/css"
        "html", "htm" -> "text/html"
        "png" -> "image/png"
        "jpg", "jpeg" -> "image/jpeg"
        "webp" -> ""
        "gif" -> "image/gif"
        "svg" -> "image/svg+xml"
        "bmp" -> "image/bmp"
        else -> "application/octet-stream"
    }
}
