package com.dortanex.core

import kotlinx.serialization.Serializable

/** Outil annoncé au modèle : `{"type":"function","function":{…}}`. */
@Serializable
data class WireTool(
    val type: String = "function",
    val function: WireToolDefinition,
)
