/*
 * Implements the project file store on top of the runtime's storage and active project, running
 * file access on Dispatchers.IO and change notifications on Dispatchers.Main. Each operation first
 * needs a storage and, except list, a resolved path. When either is missing, read returns null,
 * and write and delete return a French status message rather than throwing. append is built from
 * read then write, so it gets the same checks and notification.
 */
package com.dortanex.android

import com.dortanex.core.ProjectFileStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Accès aux documents du projet actif. */
class DortanexRuntimeProjectFiles(private val runtime: DortanexRuntime) : ProjectFileStore {
    override suspend fun list(): List<String> {
        val store = runtime.storage ?: return emptyList()
        val projectName = runtime.activeProject?.name ?: return emptyList()
        val assets = withContext(Dispatchers.IO) { listAssetPaths(store, projectName) }
        // The projet.md path of the active project is always listed first, ahead of whatever
        // listAssetPaths returns.
        return listOf("documents/$projectName/projet.md") + assets
    }

    override suspend fun read(name: String): String? {
        val store = runtime.storage ?: return null
        val path = runtime.resolvePath(name) ?: return null
        return withContext(Dispatchers.IO) { store.readFile(path) }
    }

    override suspend fun write(name: String, content: String): String {
        val store = runtime.storage ?: return "Aucun dossier de travail sélectionné"
        val path = runtime.resolvePath(name) ?: return "Fichier non pris en charge : $name"
        val ok = withContext(Dispatchers.IO) { store.writeFile(path, content) }
        if (!ok) return "Écriture impossible : $name"
        // Listeners are notified on the main thread only after a successful write, because a
        // failed write returns before this step.
        withContext(Dispatchers.Main) { runtime.notifyProjectFileWritten() }
        return if (runtime.isProjectMarkdown(path)) {
            "Fichier « projet.md » enregistré."
        } else {
            "Fichier « $name » enregistré."
        }
    }

    override suspend fun append(name: String, content: String): String {
        val existing = read(name)
        // Trailing whitespace is trimmed before joining, so existing "a\n\n" plus "b" gives
        // "a\nb". A missing or blank file is replaced by content alone.
        val appended = if (existing.isNullOrBlank()) content else existing.trimEnd() + "\n" + content
        return write(name, appended)
    }

    override suspend fun delete(name: String): String {
        val store = runtime.storage ?: return "Aucun dossier de travail sélectionné"
        val path = runtime.resolvePath(name) ?: return "Fichier non pris en charge : $name"
        // projet.md is refused before any deletion is attempted.
        if (runtime.isProjectMarkdown(path)) return "La suppression de projet.md est refusée."
        val removed = withContext(Dispatchers.IO) { store.deleteFile(path) }
        // A false result from deleteFile is reported as file not found.
        if (!removed) return "Fichier introuvable : $name"
        withContext(Dispatchers.Main) { runtime.notifyProjectFileDeleted() }
        return "Fichier « $name » supprimé."
    }
}
