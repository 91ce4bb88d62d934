package com.dortanex.core

/** Une entrée des fichiers cloud ; [path] est relatif à la racine de l'application. */
data class CloudFile(
    val path: String,
    val name: String,
    /** Taille en octets (0 pour un dossier). */
    val size: Long,
    /** Date de modification telle que renvoyée par le serveur. */
    val modified: String,
    val isDirectory: Boolean,
)
