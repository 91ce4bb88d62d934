package com.dortanex.core

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/** Définition d'une fonction annoncée : nom, description et schéma JSON des paramètres. */
@Serializable
data class WireToolDefinition(
    val name: String,
    val description: String,
    val parameters: JsonObject,
)
