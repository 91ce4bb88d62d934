package com.dortanex.android

import com.dortanex.android.project.ProappliStorage
import com.dortanex.core.StoredProject
import com.dortanex.core.WebImageResult

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

/**
 * Télécharge l’original (repli : vignette), importe les octets dans le projet
 * sous un nom suggéré, puis rattache l’image ou signale l’échec. L’état de
 * sauvegarde d’image est relâché dans tous les cas.
 */
internal suspend fun DortanexRuntime.saveSearchedImage(
    image: WebImageResult,
    proappliStorage: ProappliStorage,
    project: StoredProject
) {
    try {
        // The full-size original is preferred; the thumbnail is used only when no original is
        // given.
        val url = image.originale ?: image.vignette
        val (bytes, mime) = withContext(Dispatchers.IO) { SearchedImageDownload(this@saveSearchedImage, url).fetch() }
        val suggestedName = suggestedImageName(image)
        val importedPath = withContext(Dispatchers.IO) {
            proappliStorage.importImageBytes(project.name, suggestedName, bytes, mime)
        }
        // A null path means the import failed without throwing, so it is shown as a search
        // failure.
        if (importedPath != null) {
            withContext(Dispatchers.Main) {
                SavedImageRefresh(this@saveSearchedImage, proappliStorage, project, importedPath).run()
            }
        } else {
            withContext(Dispatchers.Main) { SaveWriteFailed(this@saveSearchedImage).run() }
        }
    } catch (e: CancellationException) {
        // Cancellation is rethrown so it stops the coroutine instead of being reported as a save
        // error.
        throw e
    } catch (e: Exception) {
        withContext(Dispatchers.Main) { SaveErrorNotice(this@saveSearchedImage, e).run() }
    } finally {
        // NonCancellable: a cancelled save still releases the flag.
        withContext(NonCancellable + Dispatchers.Main) { isImageSaving = false }
    }
}
