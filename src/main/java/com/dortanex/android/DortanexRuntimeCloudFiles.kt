/*
 * Runs cloud file actions in coroutines on the runtime's scope: listing a folder, opening a file
 * read-only, and copying a file into the active project's documents. The listing and opening set
 * cloudLoading and clear cloudError before they launch, hand the result or error to small step
 * classes, and always run their Finished step in finally, even on failure or cancellation. The
 * download instead reports through the caller's onResult.
 */
package com.dortanex.android

import com.dortanex.core.CloudFile
import com.dortanex.core.CloudFilesException
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Liste les fichiers cloud de l'application réglée sous [path] (racine si vide). */
fun DortanexRuntime.loadCloudFiles(path: String = "") {
    cloudLoading = true
    cloudError = null
    scope.launch {
        try {
            LoadCloudFilesSuccess(this@loadCloudFiles, cloudClient().listFiles(cloudApp, path), path).invoke()
        } catch (e: CancellationException) {
            throw e
        } catch (e: CloudFilesException) {
            LoadCloudFilesFailure(this@loadCloudFiles, e).invoke()
        } catch (e: Exception) {
            LoadCloudFilesGenericFailure(this@loadCloudFiles, e).invoke()
        } finally {
            LoadCloudFilesFinished(this@loadCloudFiles).invoke()
        }
    }
}

/** Ouvre (lecture seule) le fichier cloud [file]. */
fun DortanexRuntime.openCloudFile(file: CloudFile) {
    cloudLoading = true
    cloudError = null
    scope.launch {
        try {
            OpenCloudFileSuccess(this@openCloudFile, cloudClient().readFile(cloudApp, file.path)).invoke()
        } catch (e: CancellationException) {
            throw e
        } catch (e: CloudFilesException) {
            OpenCloudFileFailure(this@openCloudFile, e).invoke()
        } catch (e: Exception) {
            OpenCloudFileGenericFailure(this@openCloudFile, e).invoke()
        } finally {
            OpenCloudFileFinished(this@openCloudFile).invoke()
        }
    }
}

/** Copie le fichier cloud [file] dans le dossier du projet actif ; [onResult] reçoit le compte rendu. */
fun DortanexRuntime.downloadCloudFile(file: CloudFile, onResult: (String) -> Unit) {
    // Without storage or an active project, this returns at once and onResult is never called.
    val store = storage ?: return
    val project = activeProject ?: return
    scope.launch {
        try {
            val content = cloudClient().readFile(cloudApp, file.path)
            // Only the file's name is kept, not its cloud path: "a/b/plan.pdf" in project "Voyage"
            // lands at "documents/Voyage/plan.pdf".
            val target = "documents/${project.name}/${file.name}"
            val written = withContext(Dispatchers.IO) { writeCloudContent(store, target, content) }
            finishCloudDownload(written, store, project, onResult, target)
        } catch (e: CancellationException) {
            throw e
        } catch (e: CloudFilesException) {
            reportCloudError(onResult, e)
        } catch (e: Exception) {
            reportNetworkError(onResult, e)
        }
    }
}
