/*
 * Keeps an app's projects, documents, images and a shared webpages library inside a folder the
 * user picked through the Storage Access Framework, all under one app-specific subfolder. Public
 * operations take slash-separated paths relative to that subfolder and pass through
 * resolveDirectory and resolveFile, which walk DocumentFile children one segment at a time and can
 * create missing pieces. Reads and writes go through one shared ContentResolver. Most provider
 * calls are wrapped in runCatching, so failures come back as null, false or empty lists instead of
 * exceptions. ensureStructure sets up the top-level folders, default web files and a first
 * project; other methods create what they need on demand or return empty results when folders are
 * absent.
 */
package com.dortanex.android.project

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import androidx.documentfile.provider.DocumentFile
import com.dortanex.core.ProjectAsset
import com.dortanex.core.ProjectImage
import com.dortanex.core.ProjectMarkdown
import com.dortanex.core.ProjectPaths
import com.dortanex.core.StoredConversation
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Each instance is bound to one picked tree, and construction throws IllegalStateException through
 * error() when the tree cannot be opened or the app folder can neither be found nor created.
 */
class ProappliStorage(
    context: Context,
    treeUri: Uri,
) {
    /**
     * Both the resolver and the tree come from the application context, so the object keeps no
     * reference to the possibly shorter-lived context passed in.
     */
    private val resolver = context.applicationContext.contentResolver

    /**
     * fromTreeUri yields null for a URI that is not a usable tree, and this turns that into an
     * immediate failure rather than a later null.
     */
    private val tree: DocumentFile =
        DocumentFile.fromTreeUri(context.applicationContext, treeUri)
            ?: error("Dossier choisi inaccessible")

    // Dossier dédié à l'application, sous le dossier racine choisi (créé au besoin).
    private val appRoot: DocumentFile =
        runCatching { tree.findFile(APP_FOLDER) }.getOrNull()?.takeIf { it.isDirectory }
            ?: (tree.createDirectory(APP_FOLDER) ?: error("Impossible de créer le dossier $APP_FOLDER"))

    /** Crée la structure de base : documents/, images/ et la bibliothèque webpages/. */
    fun ensureStructure() {
        // Each call reuses an existing folder or creates it, so calling ensureStructure repeatedly
        // is harmless.
        directory("documents")
        directory("images")
        directory("webpages")
        // Default web files are written only after webpages/ exists, because resolveFile would
        // otherwise create the folder on the way.
        ensureDefaults()
        // Runs after documents/ is guaranteed, so an empty list really means no project folders
        // exist yet.
        if (listProjects().isEmpty()) {
            ensureProject(DEFAULT_PROJECT)
            // Writes the template into the default project's projet.md right after ensureProject
            // has set up its folders.
            writeProjectMarkdown(DEFAULT_PROJECT, ProjectMarkdown.template(DEFAULT_PROJECT))
        }
    }

    // --- Répertoires-projets ------------------------------------------------

    /** Noms des répertoires-projets (sous documents/), triés sans tenir compte de la casse. */
    fun listProjects(): List<String> {
        // directory() creates documents/ by default, so listing has the side effect of creating
        // it; a file with that name yields an empty list.
        val root = directory("documents") ?: return emptyList()
        // Provider errors become an empty listing, and entries without a name are dropped. The
        // lowercase sort key puts "Alpha" before "beta".
        return children(root)
            .filter { it.isDirectory }
            .mapNotNull { it.name }
            .sortedBy { it.lowercase(Locale.ROOT) }
    }

    /** Crée (ou garantit la présence de) documents/<nom>/projet.md et discussions/. */
    fun ensureProject(name: String) {
        // Creates documents/ and the project folder as needed. If a file occupies any segment,
        // nothing is done.
        val dir = resolveDirectory("documents/$name", create = true) ?: return
        directory("discussions", parent = dir)
        // Fusionne l'ancien dossier images/<nom>/ dans le dossier d'images du projet.
        migrateLegacyImages(name)
        // A freshly created file has length 0, so it gets the template. An existing projet.md with
        // content is left untouched.
        val markdown = resolveFile("documents/$name/projet.md", create = true)
        if (markdown != null && markdown.length() == 0L) {
            writeText(markdown, ProjectMarkdown.template(name))
        }
    }

    /** Déplace les fichiers de images/<nom>/ (ancien emplacement) dans le dossier d'images du projet. */
    private fun migrateLegacyImages(name: String) {
        // Without a legacy images/<name>/ folder there is nothing to migrate.
        val legacy = resolveDirectory("images/$name", create = false) ?: return
        val target = resolveDirectory(ProjectPaths.imagesDir(name), create = true) ?: return
        val files = children(legacy).filter { it.isFile }
        if (files.isEmpty()) return
        // Names are compared in lowercase, so "Photo.JPG" collides with "photo.jpg" already in the
        // target.
        val taken = children(target).mapNotNull { it.name?.lowercase(Locale.ROOT) }.toMutableSet()
        for (file in files) {
            val fileName = file.name ?: continue
            var candidate = fileName
            var counter = 2
            // Each candidate is rebuilt from the original name, so suffixes do not stack. If
            // photo.jpg is taken, the candidates become photo-2.jpg, then photo-3.jpg. A name
            // whose only dot is at index 0, such as ".hidden", keeps its whole name as the base,
            // giving ".hidden-2".
            while (candidate.lowercase(Locale.ROOT) in taken) {
                val dot = fileName.lastIndexOf('.')
                val base = if (dot > 0) fileName.substring(0, dot) else fileName
                val ext = if (dot > 0) fileName.substring(dot) else ""
                candidate = "$base-$counter$ext"
                counter += 1
            }
            val moved = runCatching {
                // A null from createFile counts as a failed move, and the source file stays where
                // it is.
                val created = target.createFile(mimeType(candidate), candidate) ?: return@runCatching false
                // The provider can return a document whose name differs from the one requested. In
                // that case it is renamed and looked up again, falling back to the created
                // document if the lookup fails.
                val destination = if (created.name != candidate && created.renameTo(candidate)) {
                    child(target, candidate)?.takeIf { it.isFile } ?: created
                } else created
                // Either stream being null makes the move fail.
                resolver.openInputStream(file.uri)?.use { input ->
                    resolver.openOutputStream(destination.uri, "")?.use { input.copyTo(it) } ?: return@runCatching false
                } ?: return@runCatching false
                true
            }.getOrDefault(false)
            // The source is deleted only after a successful copy, and the legacy folder itself is
            // left in place.
            if (moved) {
                runCatching { file.delete() }
                // Reserving the final name stops later files in the same run from reusing it.
                taken.add(candidate.lowercase(Locale.ROOT))
            }
        }
    }

    /** Renomme un projet et, s'il existe, son ancien dossier images/<nom>/. */
    fun renameProject(from: String, to: String): Boolean {
        // A missing project folder means there is nothing to rename, so the method reports
        // failure.
        val dir = resolveDirectory("documents/$from", create = false) ?: return false
        // Dossier d'images hérité : le renommer si présent.
        val legacyImages = resolveDirectory("images/$from", create = false)
        // Counts as success when no legacy folder exists. The legacy folder is renamed before the
        // project folder, so a false result can still leave it renamed.
        val imagesRenamed = legacyImages == null ||
            runCatching { legacyImages.renameTo(to) }.getOrDefault(false)
        // True only when both the project rename and any legacy rename succeed.
        return runCatching { dir.renameTo(to) }.getOrDefault(false) && imagesRenamed
    }

    fun deleteProject(name: String): Boolean {
        // Returns false when the project folder is absent; the legacy images folder is then not
        // touched.
        val dir = resolveDirectory("documents/$name", create = false) ?: return false
        // Dossier d'images hérité.
        resolveDirectory("images/$name", create = false)?.let {
            // The result of deleting the legacy folder is ignored. Only the project folder's
            // deletion decides the return value.
            runCatching { it.delete() }
        }
        return runCatching { dir.delete() }.getOrDefault(false)
    }

    // --- projet.md -----------------------------------------------------------

    fun readProjectMarkdown(project: String): String =
        readText("documents/$project/projet.md").orEmpty()

    fun writeProjectMarkdown(project: String, content: String) {
        // writeFile creates intermediate folders and the file if needed; its boolean result is
        // dropped here.
        writeFile("documents/$project/projet.md", content)
    }

    // --- Documents -------------------------------------------------------------

    /**
     * Tous les documents rattachés à un projet : arborescence de
     * documents/<nom>/, hors sous-dossiers discussions/ et images/.
     */
    fun listAssets(project: String): List<ProjectAsset> {
        val out = mutableListOf<ProjectAsset>()
        // skipDirs is passed down the recursion, so folders named discussions or images are
        // skipped at every depth, not only directly under the project.
        collect(
            dir = resolveDirectory("documents/$project", create = false),
            basePath = "documents/$project",
            extensions = ProjectPaths.DOCUMENT_EXTENSIONS,
            skipDirs = setOf("discussions", "images"),
            skipRootName = null,
            out = out,
        )
        // Each asset carries its full file content read eagerly, and the list is ordered by
        // lowercase path.
        return out.sortedBy { it.path.lowercase(Locale.ROOT) }
    }

    // --- Webpages partagées --------------------------------------------------

    /** Toute l'arborescence de webpages/ (fichiers textuels). */
    fun listWebpages(): List<ProjectAsset> {
        val out = mutableListOf<ProjectAsset>()
        // create = false, so a missing webpages/ gives an empty list instead of creating it.
        collect(
            dir = directory("webpages", create = false),
            basePath = "webpages",
            extensions = ProjectPaths.TEXT_EXTENSIONS,
            skipDirs = emptySet(),
            skipRootName = null,
            out = out,
        )
        return out.sortedBy { it.path.lowercase(Locale.ROOT) }
    }

    // --- Images ---------------------------------------------------------------

    fun listImages(project: String): List<ProjectImage> {
        val base = ProjectPaths.imagesDir(project)
        // An absent images folder is not created here; the result is just empty.
        val dir = resolveDirectory(base, create = false) ?: return emptyList()
        // Only direct children are listed; subfolders are not searched.
        return children(dir)
            .filter { it.isFile }
            .mapNotNull { f ->
                val name = f.name ?: return@mapNotNull null
                if (!ProjectPaths.isImage(name)) return@mapNotNull null
                ProjectImage(path = "$base/$name", name = name)
            }
            .sortedBy { it.name.lowercase(Locale.ROOT) }
    }

    /** Importe les images choisies dans le dossier d'images du projet. Retourne les chemins créés. */
    fun importImages(project: String, sources: List<Uri>): List<String> {
        val base = ProjectPaths.imagesDir(project)
        val dir = resolveDirectory(base, create = true) ?: return emptyList()
        val taken = children(dir).mapNotNull { it.name?.lowercase(Locale.ROOT) }.toMutableSet()
        val imported = mutableListOf<String>()
        for (uri in sources) {
            // Falls back to "image" when the provider gives no display name.
            val original = displayName(uri) ?: "image"
            // The extension comes from the display name first. Only when that is empty is the
            // provider's MIME type mapped through imageExtension.
            val extension = ProjectPaths.extension(original).lowercase(Locale.ROOT)
                .ifEmpty { imageExtension(resolver.getType(uri)) }
            // Sources with an unsupported extension are skipped silently and produce no path.
            if (extension !in ProjectPaths.IMAGE_EXTENSIONS) continue

            // substringBeforeLast returns the whole string when there is no dot, so "scan" stays
            // "scan". A name that sanitizes to blank becomes "image".
            val baseName = sanitizeImageName(original.substringBeforeLast('.')).ifBlank { "image" }
            var target = "$baseName.$extension"
            var counter = 2
            // Example: with cat.png and cat-2.png taken, the target becomes cat-3.png.
            while (target.lowercase(Locale.ROOT) in taken) {
                target = "$baseName-$counter.$extension"
                counter += 1
            }
            // A failed create skips this source without stopping the rest.
            val created = dir.createFile(ProjectPaths.mimeType(target), target) ?: continue
            val destination = if (created.name != target && created.renameTo(target)) {
                child(dir, target)?.takeIf { it.isFile } ?: created
            } else {
                created
            }
            val copied = runCatching {
                resolver.openInputStream(uri)?.use { input ->
                    resolver.openOutputStream(destination.uri, "")?.use { output ->
                        input.copyTo(output)
                        true
                    } ?: false
                } ?: false
            }.getOrDefault(false)
            // A partial or empty file is removed, and its name is not reserved, when the copy
            // fails.
            if (!copied) {
                runCatching { destination.delete() }
                continue
            }
            // Reserving the name lets two sources with the same display name in one call get
            // distinct files.
            taken.add(target.lowercase(Locale.ROOT))
            // Returned paths are relative to the app folder and follow source order, with failed
            // sources left out.
            imported.add("$base/$target")
        }
        return imported
    }

    /**
     * Enregistre directement des octets d'image dans le dossier d'images du
     * projet et retourne le chemin relatif créé, ou null en cas d'échec.
     */
    fun importImageBytes(
        project: String,
        suggestedName: String,
        bytes: ByteArray,
        mime: String,
    ): String? {
        val base = ProjectPaths.imagesDir(project)
        val dir = resolveDirectory(base, create = true) ?: return null
        val taken = children(dir).mapNotNull { it.name?.lowercase(Locale.ROOT) }.toMutableSet()
        // Sanitizing and the blank fallback follow the same rules as importImages.
        val baseName = sanitizeImageName(suggestedName.substringBeforeLast('.')).ifBlank { "image" }
        var extension = ProjectPaths.extension(suggestedName).lowercase(Locale.ROOT)
            .ifEmpty { imageExtension(mime) }
        // An unsupported extension aborts before anything is created.
        if (extension !in ProjectPaths.IMAGE_EXTENSIONS) return null
        var target = "$baseName.$extension"
        var counter = 2
        while (target.lowercase(Locale.ROOT) in taken) {
            target = "$baseName-$counter.$extension"
            counter += 1
        }
        val created = dir.createFile(ProjectPaths.mimeType(target), target) ?: return null
        val destination = if (created.name != target && created.renameTo(target)) {
            child(dir, target)?.takeIf { it.isFile } ?: created
        } else created
        val copied = runCatching {
            // The comparison is true once a stream was obtained and the write returned. A thrown
            // exception yields false through getOrDefault.
            resolver.openOutputStream(destination.uri, "")?.use { it.write(bytes) } != null
        }.getOrDefault(false)
        // The created file is removed so that a failure leaves no empty image behind.
        if (!copied) {
            runCatching { destination.delete() }
            return null
        }
        return "$base/$target"
    }

    // --- Lecture / écriture génériques par chemin ---------------------------------

    /** Lit un fichier arbitraire (texte) à partir d'un chemin relatif au dossier de l'application. */
    fun readFile(relPath: String): String? = readText(relPath)

    /**
     * Écrit un fichier texte (crée les dossiers intermédiaires et le fichier au
     * besoin). Retourne false si l'écriture échoue.
     */
    fun writeFile(relPath: String, content: String): Boolean {
        // Returns false when any path segment is occupied by a file or when creation fails.
        val file = resolveFile(relPath, create = true) ?: return false
        return writeText(file, content)
    }

    /** Écrit des octets bruts. */
    fun writeBytes(relPath: String, bytes: ByteArray): Boolean {
        val file = resolveFile(relPath, create = true) ?: return false
        return runCatching {
            // True only if a stream was opened and the write finished without throwing.
            resolver.openOutputStream(file.uri, "")?.use { it.write(bytes) } != null
        }.getOrDefault(false)
    }

    /** Supprime un fichier par chemin relatif. Retourne true si supprimé. */
    fun deleteFile(relPath: String): Boolean {
        // Directories resolve to null here, so this method never deletes a folder.
        val file = resolveFile(relPath, create = false) ?: return false
        return runCatching { file.delete() }.getOrDefault(false)
    }

    /** URI SAF d'un fichier du projet (ou null s'il n'existe pas). */
    fun uriFor(relPath: String): Uri? = resolveFile(relPath, create = false)?.uri

    // --- Discussions (documents/<nom>/discussions/) ------------------------------

    /** Enregistre la conversation courante dans le dossier discussions/ du projet. */
    fun saveDiscussion(project: String, conversation: StoredConversation) {
        // A conversation with no turns writes nothing.
        if (conversation.turns.isEmpty()) return
        val stamp = SimpleDateFormat("", Locale.ROOT).format(Date())
        // The body is Markdown: a title heading defaulting to "Discussion", then each user and
        // assistant message on its own paragraph.
        val body = buildString {
            appendLine("# ${conversation.title.ifBlank { "Discussion" }}")
            appendLine()
            for (turn in conversation.turns) {
                appendLine("**Utilisateur :** ${turn.user}")
                appendLine()
                appendLine("**Assistant :** ${turn.assistant}")
                appendLine()
            }
        }
        // A blank project name falls back to DEFAULT_PROJECT. writeFile creates discussions/ if
        // needed, and trimEnd drops the trailing blank lines.
        writeFile("documents/${project.ifBlank { DEFAULT_PROJECT }}/discussions/$stamp", body.trimEnd())
    }

    // --- Défauts webpages ------------------------------------------------------

    private fun ensureDefaults() {
        if (child(appRoot, "webpages") == null) directory("webpages")
        // Chaque fichier par défaut n'est écrit que s'il manque.
        if (resolveFile("webpages/index.html", create = false) == null) {
            writeFile("webpages/index.html", DEFAULT_PAGE)
        }
        if (resolveFile("webpages/styles.css", create = false) == null) {
            writeFile("webpages/styles.css", DEFAULT_STYLESHEET)
        }
        if (resolveFile("webpages/script.js", create = false) == null) {
            writeFile("webpages/script.js", DEFAULT_SCRIPT)
        }
    }

    // --- Navigation SAF --------------------------------------------------------

    /** Parcourt récursivement un dossier SAF et ajoute les fichiers textuels d'extensions autorisées. */
    private fun collect(
        dir: DocumentFile?,
        basePath: String,
        extensions: Set<String>,
        skipDirs: Set<String>,
        skipRootName: String?,
        out: MutableList<ProjectAsset>,
    ) {
        // A missing folder contributes nothing.
        if (dir == null) return
        for (file in children(dir)) {
            val name = file.name ?: continue
            if (file.isDirectory) {
                if (name in skipDirs) continue
                // Recursion passes null for skipRootName, so that name is only checked among the
                // top-level files.
                collect(file, "$basePath/$name", extensions, skipDirs, null, out)
            } else if (file.isFile) {
                if (name == skipRootName) continue
                // Files with other extensions are ignored.
                if (ProjectPaths.extension(name) !in extensions) continue
                val path = "$basePath/$name"
                // Unreadable files still appear, with empty content.
                out.add(
                    ProjectAsset(
                        path = path,
                        kind = ProjectPaths.kindOf(path),
                        content = readText(file).orEmpty(),
                    )
                )
            }
        }
    }

    /** Résout un dossier relatif (ou le crée) à partir du dossier de l'application. */
    private fun resolveDirectory(relPath: String, create: Boolean): DocumentFile? {
        // Resolution starts at the app folder, so an empty path returns the app folder itself.
        var current: DocumentFile = appRoot
        for (segment in segments(relPath)) {
            val existing = child(current, segment)
            current = when {
                existing != null && existing.isDirectory -> existing
                // A file sitting where a folder is expected stops resolution, even with create
                // set.
                existing != null -> return null
                // Example: "documents/p1" with create finds documents and creates p1 if missing;
                // without create a missing p1 gives null.
                create -> current.createDirectory(segment) ?: return null
                else -> return null
            }
        }
        return current
    }

    /** Résout un fichier relatif (dossiers intermédiaires inclus) depuis le dossier de l'application. */
    private fun resolveFile(relPath: String, create: Boolean): DocumentFile? {
        val parts = segments(relPath)
        // A path with no usable segments has no file name and resolves to nothing.
        if (parts.isEmpty()) return null
        // For a single-segment path such as "a.txt", the parent path is empty and resolves to the
        // app folder.
        val parent = resolveDirectory(parts.dropLast(1).joinToString("/"), create) ?: return null
        val name = parts.last()
        val existing = child(parent, name)
        // An existing folder with that name is not treated as a file.
        if (existing != null) return if (existing.isFile) existing else null
        if (!create) return null
        val created = parent.createFile(mimeType(name), name) ?: return null
        // Providers can alter the requested name, so the document is renamed and looked up again,
        // falling back to the created one.
        return if (created.name != name && created.renameTo(name)) {
            child(parent, name)?.takeIf { it.isFile } ?: created
        } else {
            created
        }
    }

    /**
     * Works on a single name, not a path. An existing file with that name yields null instead of a
     * folder.
     */
    private fun directory(name: String, parent: DocumentFile = appRoot, create: Boolean = true): DocumentFile? {
        val existing = child(parent, name)
        return when {
            existing != null -> existing.takeIf { it.isDirectory }
            create -> parent.createDirectory(name)
            else -> null
        }
    }

    /**
     * Provider exceptions from the lookup become null.
     */
    private fun child(parent: DocumentFile, name: String): DocumentFile? =
        runCatching { parent.findFile(name) }.getOrNull()

    /**
     * Accepts a null folder and yields an empty list for it, as it does for provider failures.
     */
    private fun children(dir: DocumentFile?): List<DocumentFile> =
        runCatching { dir?.listFiles()?.toList() }.getOrNull().orEmpty()

    /**
     * Null when the path does not resolve to an existing file; nothing is created.
     */
    private fun readText(relPath: String): String? =
        resolveFile(relPath, create = false)?.let { readText(it) }

    private fun readText(file: DocumentFile): String? =
        runCatching {
            // The whole file is read into memory and decoded as UTF-8. Failures and a null stream
            // give null.
            resolver.openInputStream(file.uri)?.use { it.readBytes().decodeToString() }
        }.getOrNull()

    /** Écrit intégralement le contenu (UTF-8) dans un fichier. */
    private fun writeText(file: DocumentFile, content: String): Boolean =
        runCatching {
            // The result is true only when a stream was opened and the write completed.
            resolver.openOutputStream(file.uri, "")?.use {
                it.write(content.toByteArray(Charsets.UTF_8))
            } != null
        }.getOrDefault(false)

    /**
     * Pieces that are blank, ".", or ".." are discarded before any lookup.
     */
    private fun segments(relPath: String): List<String> =
        relPath.trim().trim(*charArrayOf()).split(*charArrayOf())
            .filter { it.isNotBlank() && it != "." && it != ".." }

    private fun mimeType(name: String): String = ProjectPaths.mimeType(name)

    /**
     * Reads the first row's display name. A null cursor, an empty result or an exception gives
     * null.
     */
    private fun displayName(uri: Uri): String? = runCatching {
        resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { cursor ->
            if (cursor.moveToFirst()) cursor.getString(0) else null
        }
    }.getOrNull()

    /**
     * A null or unrecognised MIME type gives an empty extension, which callers then check against
     * the supported image extensions.
     */
    private fun imageExtension(mime: String?): String = when (mime?.lowercase(Locale.ROOT)) {
        "image/png" -> "png"
        "image/jpeg" -> "jpg"
        "image/webp" -> ""
        "image/gif" -> "gif"
        "image/bmp" -> "bmp"
        "image/svg+xml" -> "svg"
        else -> ""
    }

    /** Nettoie un nom d'image (au plus 60 caractères). */
    private fun sanitizeImageName(raw: String): String =
        raw.trim()
            .replace(Regex(""), "_")
            .replace(Regex(""), " ")
            .trim(*charArrayOf())
            .take(MAX_IMAGE_NAME_LENGTH)

    companion object {
        // Name of the subfolder created inside the picked tree; every relative path starts below
        // it.
        private const val APP_FOLDER = "monapp"
        // Length cap applied by sanitizeImageName.
        private const val MAX_IMAGE_NAME_LENGTH = 60

        /** Répertoire-projet créé par défaut quand aucun projet n'existe. */
        const val DEFAULT_PROJECT = "projet1"

        // Links styles.css and script.js relatively, and ensureDefaults writes those files next to
        // this page.
        private const val DEFAULT_PAGE = """<!DOCTYPE html>
<html lang="fr">
<head>
  <meta charset="utf-8">
  <meta name="viewport" content="width=device-width, initial-scale=1">
  <title>Proappli</title>
  <link rel="stylesheet" href="styles.css">
</head>
<body>
  <h1>Bienvenue dans Proappli</h1>
  <p>Cette page vit dans <code>webpages/</code>. Modifiez-la dans l'application
    ou demandez à l'assistant de le faire.</p>
  <p>Les images se placent dans <code>images/</code> :
    <code>&lt;img src="/images/photo.jpg"&gt;</code>.</p>
  <script src="script.js"></script>
</body>
</html>"""

        // Stylesheet written to webpages/styles.css when missing.
        private const val DEFAULT_STYLESHEET =
            """:root { color-scheme: light dark; }
body {
  font-family: system-ui, sans-serif;
  margin: 0;
  padding: 16px;
  line-height: 1.5;
}"""

        // Script written to webpages/script.js when missing.
        private const val DEFAULT_SCRIPT =
            """// Script partage par les pages du dossier webpages/.
"""
    }
}
