package com.dortanex.core

import kotlinx.serialization.Serializable

/** Un projet de la bibliothèque, tel qu'il est enregistré (et archivé par [ProjectArchive]). */
@Serializable
data class StoredProject(
    val id: String,
    val name: String,
    /** Dernière modification, en millisecondes epoch ; 0 pour une archive qui ne la porte pas. */
    val updatedAt: Long = 0L,
)
