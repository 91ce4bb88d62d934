package com.dortanex.core

import kotlinx.serialization.Serializable

/**
 * Appel d'outil demandé par le modèle. Dans un flux OpenAI, chaque delta ne porte qu'un morceau
 * de l'appel, rattaché aux autres par [index] ; dans un message complet, [index] est absent.
 */
@Serializable
data class WireToolCall(
    val index: Int? = null,
    val id: String? = null,
    val type: String? = null,
    val function: WireToolFunction? = null,
)
