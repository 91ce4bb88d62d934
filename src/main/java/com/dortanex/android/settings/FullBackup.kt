package com.dortanex.android.settings

import android.content.Context
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.io.InputStream
import java.io.OutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream

/**
 * Sauvegarde complète : la configuration (settings.json) + les dossiers de
 * données de l'app (interne et externe), sans les dossiers de modèles.
 */
object FullBackup {
    private const val SETTINGS_ENTRY = "settings.json"
    private const val FILES_PREFIX = "files/"
    private const val EXTERNAL_PREFIX = "external/"

    /** Les dossiers `models` et `llm` situés directement sous chaque racine n'entrent jamais dans le zip. */
    private val EXCLUDED_TOP_DIRS = setOf("models", "llm")

    data class Summary(val files: Int, val bytes: Long, val settings: Int)

    /** Écrit le zip complet sur [out] et le ferme. */
    fun export(context: Context, settingsJson: String, out: OutputStream): Summary {
        var nFiles = 0
        var nBytes = 0L

        fun addTree(zip: ZipOutputStream, root: File?, prefix: String) {
            // A null root, which getExternalFilesDir returns when shared storage is unavailable,
            // or a missing directory adds nothing.
            if (root == null || !root.isDirectory) return
            root.walkTopDown()
                .onEnter { dir ->
                    // Exclure les dossiers de modèles, mais seulement quand on est
                    // sous la racine elle-même (pas un éventuel homonyme ailleurs).
                    dir == root || dir.parentFile != root || dir.name !in EXCLUDED_TOP_DIRS
                }
                .filter { it.isFile }
                .forEach { file ->
                    val rel = file.relativeTo(root).invariantSeparatorsPath
                    // Storing the file's modification time lets import restore it through
                    // setLastModified.
                    zip.putNextEntry(ZipEntry(prefix + rel).apply { time = file.lastModified() })
                    file.inputStream().use { it.copyTo(zip) }
                    zip.closeEntry()
                    nFiles++
                    nBytes += file.length()
                }
        }

        ZipOutputStream(if (out is BufferedOutputStream) out else out.buffered()).use { zip ->
            zip.putNextEntry(ZipEntry(SETTINGS_ENTRY))
            zip.write(settingsJson.toByteArray(Charsets.UTF_8))
            zip.closeEntry()

            addTree(zip, context.filesDir, FILES_PREFIX)
            addTree(zip, context.getExternalFilesDir(null), EXTERNAL_PREFIX)
        }
        // Export never reads settings back, so -1 marks the count as unknown, the same value
        // import keeps when no settings entry is seen.
        return Summary(nFiles, nBytes, settings = -1)
    }

    /**
     * Vrai si le flux commence par la signature zip ("PK", 0x50 0x4B).
     */
    fun isZip(head: ByteArray): Boolean =
        head.size >= 2 && head[0] == 0x50.toByte() && head[1] == 0x4B.toByte()

    /**
     * Lit un zip de sauvegarde complète : applique le settings.json via
     * [applySettings] et restaure les dossiers de données. Lève une exception
     * si l'archive est illisible ou vide.
     */
    fun import(
        context: Context,
        input: InputStream,
        applySettings: (String) -> Int,
    ): Summary {
        val roots = mapOf(
            FILES_PREFIX to context.filesDir,
            EXTERNAL_PREFIX to context.getExternalFilesDir(null),
        )
        var nFiles = 0
        var nBytes = 0L
        var settings = -1

        ZipInputStream(if (input is BufferedInputStream) input else input.buffered()).use { zip ->
            while (true) {
                val entry = zip.nextEntry ?: break
                val name = entry.name
                when {
                    entry.isDirectory -> zip.closeEntry()
                    name == SETTINGS_ENTRY -> {
                        settings = applySettings(zip.readBytes().toString(Charsets.UTF_8))
                        zip.closeEntry()
                    }
                    else -> {
                        // Entries under neither prefix, or under external/ on a device with no
                        // external directory, are skipped rather than failing.
                        val prefix = roots.keys.firstOrNull { name.startsWith(it) }
                        val root = prefix?.let { roots[it] }
                        if (root == null) {
                            zip.closeEntry()
                            continue
                        }
                        val rel = name.removePrefix(prefix!!)
                        // The check below appends a separator so a sibling whose name merely
                        // starts with the root's name does not match, and the root itself is
                        // refused.
                        val target = File(root, rel)
                        // Défense : refuser tout chemin qui sort de la racine
                        // (entrée malveillante de type ../.. dans l'archive).
                        if (!target.canonicalPath.startsWith(root.canonicalPath + File.separator)) {
                            // Files restored from earlier entries stay on disk; the import stops
                            // without undoing them.
                            throw IllegalArgumentException("Chemin refusé dans la sauvegarde : $name")
                        }
                        target.parentFile?.mkdirs()
                        target.outputStream().use { zip.copyTo(it) }
                        // A time of zero or below means the archive stored none, so the file keeps
                        // its write time.
                        if (entry.time > 0) target.setLastModified(entry.time)
                        nFiles++
                        nBytes += target.length()
                        zip.closeEntry()
                    }
                }
            }
        }
        // Import succeeds if settings were applied or at least one file was restored; an archive
        // whose entries were all skipped fails.
        if (settings < 0 && nFiles == 0) {
            throw IllegalArgumentException("Sauvegarde vide ou non reconnue")
        }
        return Summary(nFiles, nBytes, settings)
    }
}
