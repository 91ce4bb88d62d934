package com.dortanex.core

import java.io.IOException

/**
 * Outil exposé à l'agent. L'exécution reçoit le JSON d'arguments produit par le
 * modèle et rend un contenu texte (JSON) renvoyé au modèle pour qu'il synthétise
 * la réponse finale.
 */
interface LlmTool {
    val spec: LlmToolSpec

    @Throws(IOException::class)
    suspend fun execute(argumentsJson: String): String
}
