package com.dortanex.core

/** Une image du projet : chemin et nom. */
data class ProjectImage(
    val path: String,
    val name: String,
)
