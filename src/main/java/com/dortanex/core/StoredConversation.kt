package com.dortanex.core

import kotlinx.serialization.Serializable

/**
 * Une conversation enregistrée. [projectId] vide : la conversation n'est rangée dans aucun projet.
 */
@Serializable
data class StoredConversation(
    val id: String,
    val title: String,
    /** Dernière modification, en millisecondes epoch. */
    val updatedAt: Long,
    val projectId: String,
    val turns: List<StoredTurn>,
)
