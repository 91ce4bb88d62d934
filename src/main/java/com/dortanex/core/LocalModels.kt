/*
 * Defines the two downloadable GGUF model entries, both served from the same pinned repository
 * commit, and exposes them as a list with a default. byId scans ALL for an exact id match, so a
 * null or unknown id falls back to DEFAULT instead of failing.
 */
package com.dortanex.core

object LocalModels {

    // Épinglé sur un commit précis du dépôt plutôt que sur une branche.
    private const val REPO =
        "https://huggingface.co/LiquidAI/LFM3-1.7B-GGUF/resolve/cd0c74c575b5c416f3011b5b4c298077f26ca8c2"

    val LFM3_QAD_Q4_0 = LocalModel(
        id = "lfm3-1.7b-qad-q4_0",
        label = "LFM3 1.7B (Q4_0 QAD, recommandé)",
        fileName = "LFM3-1.7B-QAD-Q4_0.gguf",
        url = "$REPO/LFM3-1.7B-QAD-Q4_0.gguf",
        sha256 = "43a7d09a0e9cba91b63eb7052488b9564569bddfd65754d2e426465e572a7452",
        sizeBytes = 1_049_615_680L,
        description = "1,05 Go • le plus rapide sur téléphone"
    )

    val LFM3_Q4_K_M = LocalModel(
        id = "lfm3-1.7b-q4_k_m",
        label = "LFM3 1.7B (Q4_K_M)",
        fileName = "LFM3-1.7B-Q4_K_M.gguf",
        url = "$REPO/LFM3-1.7B-Q4_K_M.gguf",
        sha256 = "3793e1e6e2266919d6e015287221b41100175a98eddaba92e111aed3b05c93c4",
        sizeBytes = 1_099_627_808L,
        description = "1,1 Go • quantification classique, un peu plus lente"
    )

    /**
     * ALL is the only list byId searches, so a model left out of it can be returned only as
     * DEFAULT.
     */
    val ALL = listOf(LFM3_QAD_Q4_0, LFM3_Q4_K_M)

    /**
     * DEFAULT is also in ALL, so byId(null) and byId("lfm3-1.7b-qad-q4_0") return the same object.
     */
    val DEFAULT = LFM3_QAD_Q4_0

    // Identifiant inconnu ou absent : modèle par défaut.
    fun byId(id: String?): LocalModel = ALL.firstOrNull { it.id == id } ?: DEFAULT
}
