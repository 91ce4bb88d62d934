package com.dortanex.android.llm

/**
 * État du téléchargement d'un modèle local.
 *
 * `Verifying` = phase de calcul SHA-256 entre la fin du flux réseau et le
 * rename du `.part` vers sa destination.
 */
sealed interface ModelDownloadState {
    /** Aucun téléchargement en cours. */
    data object Idle : ModelDownloadState
    /** Téléchargement en cours : octets reçus sur le total. */
    data class Downloading(val modelId: String, val bytes: Long, val total: Long) : ModelDownloadState {
        /**
         * A zero total gives 0 instead of a division error. Example: 1024 MB of 4096 MB gives 25.
         */
        val percent: Int get() = if (total > 0) (bytes * 100 / total).toInt() else 0
    }
    /** Phase de vérification SHA-256 (flux réseau terminé,
     * fichier encore `.part`, pas encore promu "installé"). */
    data class Verifying(val modelId: String) : ModelDownloadState
    /** Échec du dernier téléchargement (réseau, SHA-256, espace disque). */
    data class Failed(val modelId: String, val message: String) : ModelDownloadState
}
