package com.dortanex.android.llm

import android.content.Context
import com.dortanex.core.LocalModel
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext

/**
 * Gestionnaire de téléchargement des modèles IA locaux. Stockage :
 * `filesDir/llm/<fileName>`. Catalogue et SHA-256 dans [LocalModel].
 *
 * Chaîne de confiance : téléchargement vers un `.part` → SHA-256 calculé sur
 * le `.part` → comparaison au [LocalModel.sha256] attendu → rename `.part` →
 * fichier marqueur `<fileName>.sha256` contenant l'empreinte. [isInstalled]
 * exige présence + taille + marqueur = empreinte attendue.
 */
class LocalModelStore(context: Context) {

    private val root = File(context.filesDir, "llm").apply { mkdirs() }

    private val _download = MutableStateFlow<ModelDownloadState>(ModelDownloadState.Idle)
    val download: StateFlow<ModelDownloadState> = _download.asStateFlow()

    fun file(model: LocalModel): File = File(root, model.fileName)
    private fun partFile(model: LocalModel): File = File(root, "${model.fileName}.part")
    private fun verifiedMarker(model: LocalModel): File = File(root, "${model.fileName}.sha256")

    /**
     * Installé = présent à la taille attendue ET SHA-256 vérifié (fichier
     * marqueur contenant l'empreinte attendue). Un fichier à la bonne taille
     * mais dont le marqueur n'existe pas/ne correspond pas est considéré
     * non-installé.
     */
    fun isInstalled(model: LocalModel): Boolean {
        val f = file(model)
        return f.isFile && f.length() == model.sizeBytes &&
            verifiedMarker(model).takeIf { it.isFile }?.readText()?.trim() == model.sha256
    }

    /**
     * @see isInstalled comme précondition — renvoie le fichier prêt à charger,
     * ou null si le modèle n'est pas installé.
     */
    fun installedFile(model: LocalModel): File? =
        file(model).takeIf { isInstalled(model) }

    /**
     * Supprime le modèle : fichier, fichier de téléchargement partiel ET
     * marqueur de vérification sont supprimés ensemble.
     */
    fun delete(model: LocalModel) { file(model).delete(); partFile(model).delete(); verifiedMarker(model).delete() }

    /**
     * Télécharge (ou reprend via `.part` + HTTP Range) puis vérifie le SHA-256.
     * Émet la progression dans [download]. En cas d'échec, [download] passe à
     * Failed (ou à Idle si annulé).
     */
    suspend fun downloadModel(model: LocalModel): Result<File> = withContext(Dispatchers.IO) {
        runCatching {
            if (isInstalled(model)) return@runCatching file(model)
            val part = partFile(model)
            // Marge de sécurité : on vérifie l'espace libre avant d'écrire.
            val resumedBytes = if (part.isFile) part.length().coerceAtMost(model.sizeBytes) else 0L
            val bytesRemaining = model.sizeBytes - resumedBytes
            // Example: a 2048 MB model with 512 MB already in `.part` needs 1536 + 300 = 1836 MB
            // free.
            val needed = bytesRemaining + FREE_SPACE_MARGIN
            if (root.usableSpace < needed) {
                throw IOException(
                    "Espace insuffisant : il faut ${needed / MB} Mo libres " +
                        "(${root.usableSpace / MB} Mo disponibles).",
                )
            }
            // When the `.part` already holds every byte, the network is skipped and verification
            // starts directly.
            if (resumedBytes < model.sizeBytes) {
                fetch(model, part, resumedBytes)
            }
            // Vérification d'intégrité (SHA-256) sur le `.part` AVANT le rename :
            // un fichier corrompu n'est jamais promu "installé".
            _download.value = ModelDownloadState.Verifying(model.id)
            val actual = sha256(part)
            // The computed digest is lowercase hex, so case is ignored here in case the catalogue
            // value is uppercase.
            if (!actual.equals(model.sha256, ignoreCase = true)) {
                // `.part` invalide : on efface pour repartir proprement au
                // prochain essai (pas de reprise sur un fichier invalide).
                part.delete()
                throw IOException("Fichier corrompu (empreinte SHA-256 différente) : relance le téléchargement.")
            }
            val dest = file(model)
            // Any file already at the final name has no valid marker, so it is removed before the
            // verified `.part` takes its place.
            dest.delete()
            if (!part.renameTo(dest)) throw IOException("Impossible d'enregistrer le modèle")
            // Marqueur "vérifié", écrit après le rename : il contient
            // l'empreinte attendue, relue par [isInstalled].
            verifiedMarker(model).writeText(model.sha256)
            // The early return for an already installed model leaves the state unchanged.
            _download.value = ModelDownloadState.Idle
            dest
        }.onFailure { err ->
            _download.value = when (err) {
                is CancellationException -> ModelDownloadState.Idle
                else -> ModelDownloadState.Failed(model.id, err.message ?: "Téléchargement impossible")
            }
            // L'annulation est propagée pour ne pas casser la coopération
            // d'annulation ; les autres erreurs restent dans le Result.
            if (err is CancellationException) throw err
        }
    }

    /**
     * HTTP avec reprise (Range) vers le `.part` ; alimente [download].
     */
    private suspend fun fetch(model: LocalModel, part: File, resumedBytes: Long) {
        val conn = (URL(model.url).openConnection() as HttpURLConnection).apply {
            connectTimeout = 15_000
            readTimeout = 30_000
            instanceFollowRedirects = true
            setRequestProperty("User-Agent", "ProappliTalk/1.0 (Android)")
            if (resumedBytes > 0) setRequestProperty("Range", "bytes=$resumedBytes-")
        }
        try {
            val code = conn.responseCode
            // A server that ignores Range answers 200 with the whole file. The `.part` is then
            // overwritten from zero instead of appended to.
            val resuming = code == HttpURLConnection.HTTP_PARTIAL
            // Other codes, 416 included, fail and keep the `.part` for the next attempt.
            if (!resuming && code != HttpURLConnection.HTTP_OK) throw IOException("Serveur indisponible (HTTP $code)")
            val written: Long = FileOutputStream(part, resuming).use { out ->
                conn.inputStream.use { input ->
                    val buffer = ByteArray(BUFFER_SIZE)
                    var downloaded = if (resuming) resumedBytes else 0L
                    var lastReport = 0L
                    while (true) {
                        // Coopération d'annulation à chaque bloc lu.
                        coroutineContext.ensureActive()
                        val read = input.read(buffer)
                        if (read < 0) break
                        out.write(buffer, 0, read)
                        downloaded += read
                        // Progress is emitted every 4 MB, which is every 16 reads of 256 KB, and
                        // once more when the total is reached exactly.
                        if (downloaded - lastReport >= REPORT_EVERY || downloaded == model.sizeBytes) {
                            lastReport = downloaded
                            _download.value = ModelDownloadState.Downloading(model.id, downloaded, model.sizeBytes)
                        }
                    }
                    downloaded
                }
            }
            // A short stream keeps the `.part` so the next call resumes with Range. A stream that
            // is too long is also kept, and is then rejected at the next hash check.
            if (written != model.sizeBytes) throw IOException("Téléchargement interrompu (${written / MB} / ${model.sizeBytes / MB} Mo) : relance pour reprendre.")
        } finally {
            conn.disconnect()
        }
    }

    /**
     * Empreinte SHA-256 en streaming (boucle de lecture coopérative).
     */
    private suspend fun sha256(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().buffered(BUFFER_SIZE).use { input ->
            val buffer = ByteArray(BUFFER_SIZE)
            while (true) {
                // Coopération d'annulation à chaque bloc lu.
                coroutineContext.ensureActive()
                val read = input.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
        }
        // A negative byte formats as its unsigned value, so the result is always 64 lowercase hex
        // characters.
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    private companion object {
        const val BUFFER_SIZE = 256 * 1024
        const val MB = 1024L * 1024
        const val REPORT_EVERY = 4 * MB

        /** Marge gardée libre en plus des octets à télécharger. */
        const val FREE_SPACE_MARGIN = 300 * MB
    }
}
