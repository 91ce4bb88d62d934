package com.dortanex.core

/**
 * Un modèle GGUF téléchargeable.
 */
data class LocalModel(
    val id: String,
    val label: String,
    val fileName: String,
    val url: String,
    /** SHA-256 (hex) attendu du fichier servi depuis `url`. */
    val sha256: String,
    /** Taille attendue (octets) du fichier servi depuis `url`. */
    val sizeBytes: Long,
    /** Description courte du modèle. */
    val description: String
)
