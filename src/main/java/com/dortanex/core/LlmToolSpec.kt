package com.dortanex.core

import kotlinx.serialization.json.JsonObject

/** Advertised JSON-schema tool definition. */
data class LlmToolSpec(
    val name: String,
    val description: String,
    val parameters: JsonObject,
)
