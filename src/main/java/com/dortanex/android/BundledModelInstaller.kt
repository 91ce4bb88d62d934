/*
 * Installs the model files listed in a bundled asset manifest by copying them from the app's
 * assets into filesDir/models, checking each file against the byte size the manifest gives.
 * readManifest feeds all three public checks: hasBundledModels, isUpToDate and install. install
 * runs on Dispatchers.IO and walks the entries in manifest order. It keeps files that already
 * match, copies the rest through copyAsset, and sends a cumulative progress snapshot to onProgress
 * after each entry.
 */
package com.dortanex.android

import android.content.Context
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object BundledModelInstaller {
    private const val ASSET_ROOT = "models"
    private const val MANIFEST = "dortanex-models.manifest"
    private const val TARGET_ROOT = "models"

    private data class ManifestEntry(
        val path: String,
        val size: Long
    )

    fun hasBundledModels(context: Context): Boolean {
        return readManifest(context).isNotEmpty()
    }

    fun isUpToDate(context: Context): Boolean {
        val entries = readManifest(context)
        // A missing or unreadable manifest, or one whose lines are all malformed, counts as up to
        // date.
        if (entries.isEmpty()) return true
        return entries.all { entry ->
            val target = targetFile(context, entry.path)
            // Only existence and length are compared; file contents are not checked.
            target.isFile && target.length() == entry.size
        }
    }

    fun targetFile(context: Context, relativePath: String): File {
        // The relative path is appended unchanged, so "llm/a.bin" maps to
        // filesDir/models/llm/a.bin.
        return File(context.filesDir, "$TARGET_ROOT/$relativePath")
    }

    suspend fun install(
        context: Context,
        onProgress: (ModelInstallProgress) -> Unit = {}
    ): ModelInstallProgress = withContext(Dispatchers.IO) {
        val entries = readManifest(context)
        if (entries.isEmpty()) {
            return@withContext ModelInstallProgress.EMPTY
        }

        // totalBytes includes files already in place, so entries of 100 and 50 bytes give 150 even
        // if one is skipped.
        var progress = ModelInstallProgress(
            totalBytes = entries.sumOf { it.size },
            readyBytes = 0L,
            totalCount = entries.size
        )
        onProgress(progress)

        // readyBytes counts files found already in place and copiedBytes counts files copied in
        // this run; their sum tracks progress toward totalBytes.
        var copiedBytes = 0L
        var readyBytes = 0L
        var installedFiles = 0
        entries.forEach { entry ->
            val target = targetFile(context, entry.path)
            // Files already present with the expected size are kept as they are.
            if (target.isFile && target.length() == entry.size) {
                readyBytes += entry.size
                installedFiles += 1
                progress = progress.copy(
                    readyBytes = readyBytes,
                    installedCount = installedFiles,
                    currentPath = entry.path
                )
                onProgress(progress)
                return@forEach
            }

            try {
                // Only IOException is caught here; any other exception propagates out of install.
                copyAsset(context, entry.path, entry.size, target)
            } catch (error: IOException) {
                progress = progress.copy(
                    readyBytes = readyBytes,
                    copiedBytes = copiedBytes,
                    installedCount = installedFiles,
                    currentPath = entry.path,
                    failedPath = entry.path
                )
                onProgress(progress)
                // Installation stops at the first failing file; later entries are not attempted,
                // and failedPath names the failed one.
                return@withContext progress
            }

            // The manifest size is added, which copyAsset has already confirmed equals the written
            // length.
            copiedBytes += entry.size
            installedFiles += 1
            progress = progress.copy(
                readyBytes = readyBytes,
                copiedBytes = copiedBytes,
                installedCount = installedFiles,
                currentPath = entry.path
            )
            onProgress(progress)
        }

        // The final result clears currentPath and failedPath to mark a finished run.
        progress.copy(currentPath = "", failedPath = null)
    }

    // Copies into a ".part" file first, then renames it once its size matches the manifest.
    private fun copyAsset(
        context: Context,
        relativePath: String,
        expectedSize: Long,
        target: File
    ): Long {
        target.parentFile?.mkdirs()
        val temporary = File(target.parentFile, "${target.name}.part")
        try {
            context.assets.open("$ASSET_ROOT/$relativePath").use { input ->
                FileOutputStream(temporary).use { output ->
                    input.copyTo(output)
                }
            }

            // On a size mismatch the throw skips the rename, the finally block removes the partial
            // file, and the target is left as it was.
            if (temporary.length() != expectedSize) {
                throw IOException("$relativePath : ${temporary.length()} o au lieu de $expectedSize o")
            }

            // If the first rename fails, any existing target is deleted and the rename is tried
            // once more.
            if (!temporary.renameTo(target)) {
                target.delete()
                if (!temporary.renameTo(target)) {
                    throw IOException("renommage impossible : $target")
                }
            }
            return expectedSize
        } finally {
            // After a successful rename the .part file no longer exists, so this only cleans up
            // after a failure.
            temporary.delete()
        }
    }

    // Each manifest line is "<relative path>\t<size in bytes>"; malformed lines are skipped.
    private fun readManifest(context: Context): List<ManifestEntry> {
        return try {
            // toList runs inside useLines because the lazy sequence must be consumed before the
            // reader closes.
            context.assets.open(MANIFEST).bufferedReader().useLines { lines ->
                lines.mapNotNull { line ->
                    val separator = line.indexOf('\t')
                    // A value of -1 means there is no tab, and 0 means the path is empty; both
                    // lines are dropped.
                    if (separator <= 0) return@mapNotNull null
                    // "a/b.bin\t1024" yields path "a/b.bin" with size 1024, while "x\tabc" is
                    // dropped.
                    val size = line.substring(separator + 1).toLongOrNull() ?: return@mapNotNull null
                    ManifestEntry(line.substring(0, separator), size)
                }.toList()
            }
        } catch (_: IOException) {
            emptyList()
        }
    }
}
