package com.dortanex.core

import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * Archive de projets encodée en JSON.
 */
object ProjectArchive {

    /**
     * ignoreUnknownKeys lets archives with extra fields still decode. encodeDefaults writes every
     * field, even when it holds its default value.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
    }

    fun encode(projects: List<StoredProject>): String =
        json.encodeToString(ListSerializer(StoredProject.serializer()), projects)

    /** Une archive vide ou illisible donne une liste vide. */
    fun decode(text: String): List<StoredProject> {
        if (text.isBlank()) return emptyList()
        return try {
            json.decodeFromString(ListSerializer(StoredProject.serializer()), text)
        } catch (e: Throwable) {
            emptyList()
        }
    }
}
