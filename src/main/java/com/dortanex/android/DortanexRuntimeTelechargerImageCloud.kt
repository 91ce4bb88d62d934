/*
 * Downloads an image off the main thread, builds a slugged base name and a MIME type from the URL,
 * imports the bytes into the project storage, and then reports the outcome on the Main dispatcher.
 * A null import path is reported as unsupported. Any exception from the download or the import
 * goes to the error callback.
 */
package com.dortanex.android

import com.dortanex.android.project.ProappliStorage
import com.dortanex.core.SaveWebImageTool
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun DortanexRuntime.telechargerImageCloud(url: String, store: ProappliStorage, toast: (String) -> Unit) {
    try {
        val bytes = withContext(Dispatchers.IO) { downloadBytes(url) }
        // Last path segment of the URL, without query string or fragment
        val fichier = url.substringBefore('?').substringAfterLast('/').substringBefore('#')
        val nomSource = fichier.substringBeforeLast('.')
        // The last image query takes precedence; otherwise ".../cat.photo.png?x=1" yields
        // "cat.photo" before slugifying.
        val baseName = when {
            lastImageQuery.isNotBlank() -> SaveWebImageTool.slugify(lastImageQuery)
            nomSource.isNotBlank() -> SaveWebImageTool.slugify(nomSource)
            else -> "image"
        }
        // The suffix check is case-sensitive, so "PHOTO.PNG" falls through to image/jpeg like any
        // unknown extension.
        val contentType = when {
            fichier.endsWith(".png") -> "image/png"
            fichier.endsWith(".webp") -> "image/webp"
            fichier.endsWith(".gif") -> "image/gif"
            fichier.endsWith(".svg") -> "image/svg+xml"
            else -> "image/jpeg"
        }
        val chemin = withContext(Dispatchers.IO) {
            importImage(store, baseName, bytes, contentType)
        }
        if (chemin != null) {
            withContext(Dispatchers.Main) { onImageSaved(store, toast, chemin) }
        } else {
            withContext(Dispatchers.Main) { onImageUnsupported(toast) }
        }
    } catch (e: Exception) {
        withContext(Dispatchers.Main) { onImageError(toast, e) }
    }
}
