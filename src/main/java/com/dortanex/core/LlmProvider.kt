package com.dortanex.core

import kotlinx.coroutines.flow.Flow

/** Fournisseur de réponses LLM en streaming. */
interface LlmProvider {
    val type: LlmProviderType

    /** Flux froid des morceaux de texte de la réponse à [request]. */
    suspend fun streamResponse(request: LlmRequest): Flow<String>

    /** Interrompt la réponse en cours, s'il y en a une. */
    fun cancelResponse()
}
