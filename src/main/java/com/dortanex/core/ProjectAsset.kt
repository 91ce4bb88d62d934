package com.dortanex.core

/** Un fichier du projet : chemin, type et contenu brut. */
data class ProjectAsset(
    val path: String,
    val kind: ProjectAssetKind,
    val content: String,
)
