package com.dortanex.core

/** Élément lu dans le flux OpenAI : du texte, ou un fragment d'appel d'outil. */
internal sealed interface OpenAiStreamItem {
    data class Content(val text: String) : OpenAiStreamItem

    /** Fragment de l'appel n° [index] ; les fragments d'un même index se complètent. */
    data class ToolCallDelta(
        val index: Int,
        val id: String?,
        val name: String?,
        val arguments: String?,
    ) : OpenAiStreamItem
}
