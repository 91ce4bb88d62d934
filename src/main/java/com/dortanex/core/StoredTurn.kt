package com.dortanex.core

import kotlinx.serialization.Serializable

/** Un échange d'une conversation enregistrée : la demande et la réponse. */
@Serializable
data class StoredTurn(
    val user: String,
    val assistant: String,
)
