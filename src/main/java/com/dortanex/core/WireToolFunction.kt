package com.dortanex.core

import kotlinx.serialization.Serializable

/** Fonction appelée : son nom et ses arguments, un objet JSON encodé en texte. */
@Serializable
data class WireToolFunction(
    val name: String? = null,
    val arguments: String? = null,
)
