package com.dortanex.core

import kotlinx.serialization.json.Json

/** Configuration JSON partagée par les fournisseurs LLM et les outils. */
object LlmJson {
    /**
     * Unknown keys from the servers are ignored. Defaults are written (so `stream` and the tool
     * `type` are always sent) while null fields are left out, so a request without tools carries
     * no `tools` key and a message without tool calls no `tool_calls`.
     */
    val instance: Json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
        explicitNulls = false
    }
}
