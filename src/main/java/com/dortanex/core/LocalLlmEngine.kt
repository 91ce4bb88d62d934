package com.dortanex.core

/** Moteur d'inférence sur l'appareil, utilisé par [LocalLlmProvider]. */
interface LocalLlmEngine {
    /**
     * Exécute un tour sur [messagesJson] (messages au format [WireMessage]) avec les outils de
     * [toolsJson] ([WireTool]). Le texte produit passe par [onText], qui rend false pour arrêter la
     * génération. Rend le résultat du tour en JSON ([LocalGenerationResult]).
     */
    suspend fun generate(
        messagesJson: String,
        toolsJson: String,
        options: LocalGenerationOptions,
        onText: (String) -> Boolean,
    ): String

    /** Précalcule le préfixe commun (messages système et outils) pour accélérer le premier tour. */
    suspend fun warmup(messagesJson: String, toolsJson: String)

    /** Interrompt la génération en cours ; peut être appelé depuis n'importe quel thread. */
    fun cancel()
}
