package com.dortanex.core

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Résultat JSON d'un tour du moteur local : le message produit (texte et appels d'outils) et ses
 * métriques, ou un code d'[error] quand [ok] est faux (par exemple `CONTEXT_OVERFLOW`).
 */
@Serializable
internal data class LocalGenerationResult(
    val ok: Boolean,
    val error: String? = null,
    val message: WireMessage? = null,
    @SerialName("prompt_tokens") val promptTokens: Int = 0,
    @SerialName("cached_tokens") val cachedTokens: Int = 0,
    @SerialName("output_tokens") val outputTokens: Int = 0,
    @SerialName("prompt_ms") val promptMs: Double = 0.0,
    @SerialName("generation_ms") val generationMs: Double = 0.0,
)
