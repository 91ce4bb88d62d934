package com.dortanex.core

import java.util.concurrent.CancellationException
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.buffer
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.launch
import kotlinx.serialization.builtins.ListSerializer

/**
 * Provider qui exécute le modèle sur l'appareil via [LocalLlmEngine] :
 *
 *  - **boucle d'outils** : l'engine exécute un tour et rapporte les appels d'outils ; l'app les
 *    exécute puis relance un tour (max [MAX_TOOL_ROUNDS]) ;
 *  - **overflow** : sur `CONTEXT_OVERFLOW`, on retire le plus ancien échange et on relance le tour ;
 *  - **cancel** : `cancelResponse` → [LocalLlmEngine.cancel].
 */
class LocalLlmProvider(
    private val config: LlmRuntimeConfig,
    private val engine: LocalLlmEngine?,
    private val tools: List<LlmTool> = emptyList(),
    private val options: LocalGenerationOptions = LocalGenerationOptions(),
    private val onStats: ((LocalTurnStats) -> Unit)? = null,
) : LlmProvider {
    override val type: LlmProviderType
        get() = LlmProviderType.LOCAL

    /**
     * Computed once and shared by every turn and by warmupPayload.
     */
    internal val toolsJson: String by lazy {
        if (tools.isEmpty()) {
            "[]"
        } else {
            LlmJson.instance.encodeToString(
                ListSerializer(WireTool.serializer()),
                tools.map { it.toWire() },
            )
        }
    }

    override suspend fun streamResponse(request: LlmRequest): Flow<String> = flow {
        // The flow is cold, so a missing engine fails only when collected.
        val engineNow = engine
            ?: throw LlmException("L'IA locale n'est pas prête : télécharge le modèle dans Réglages (environ 1 Go).")
        val conversation = request.messages.toWireMessages().toMutableList()
        var toolRounds = 0

        while (true) {
            val result = generateFitting(engineNow, conversation, options) { chunk -> emit(chunk) }
            val calls = result.message?.toolCalls.orEmpty()
            // After MAX_TOOL_ROUNDS (4) rounds of executed tools, calls in the next result are
            // ignored and the flow ends with the text already streamed.
            if (calls.isEmpty() || toolRounds >= MAX_TOOL_ROUNDS) return@flow
            toolRounds++

            conversation.add(
                WireMessage(
                    role = "assistant",
                    content = result.message?.content?.takeIf { it.isNotBlank() },
                    toolCalls = calls.map { it.copy(index = null, type = "function") },
                ),
            )
            // One tool message per call, in call order, each matched to its call through
            // toolCallId.
            for (call in calls) {
                val output = executeTool(call)
                conversation.add(
                    WireMessage(
                        role = "tool",
                        content = output,
                        toolCallId = call.id,
                    ),
                )
            }
        }
    }

    override fun cancelResponse() {
        engine?.cancel()
    }

    /**
     * Tente un tour ; sur `CONTEXT_OVERFLOW`, retire le plus ancien échange (jusqu'au prochain
     * message utilisateur) et réessaie. S'arrête quand ça passe, ou quand retirer n'est plus possible.
     */
    private suspend fun generateFitting(
        engine: LocalLlmEngine,
        conversation: MutableList<WireMessage>,
        options: LocalGenerationOptions,
        onDelta: suspend (String) -> Unit,
    ): LocalGenerationResult {
        while (true) {
            val messagesJson = LlmJson.instance.encodeToString(
                ListSerializer(WireMessage.serializer()),
                conversation,
            )
            val result = runGeneration(engine, messagesJson, options, onDelta)
            if (result.ok) {
                // Stats are reported for successful attempts only. Overflow retries report
                // nothing.
                onStats?.invoke(
                    LocalTurnStats(
                        promptTokens = result.promptTokens,
                        cachedTokens = result.cachedTokens,
                        outputTokens = result.outputTokens,
                        promptMs = result.promptMs.toLong(),
                        generationMs = result.generationMs.toLong(),
                    ),
                )
                return result
            }
            // Each retry shrinks the history, so this loop ends. Once nothing can be dropped, the
            // overflow is reported through describe.
            if (result.error == ERROR_CONTEXT_OVERFLOW &&
                dropOldestExchange(conversation)
            ) {
                continue // réessaie avec un historique un peu plus court
            }
            // Surfaced as cancellation rather than LlmException, so cancelling a response is not
            // shown as an error.
            if (result.error == ERROR_CANCELLED) {
                throw CancellationException("Génération locale interrompue")
            }
            throw LlmException(describe(result.error))
        }
    }

    /** Pont callback → Flow autour de [LocalLlmEngine.generate] ; décode le résultat JSON final. */
    private suspend fun runGeneration(
        engine: LocalLlmEngine,
        messagesJson: String,
        options: LocalGenerationOptions,
        onDelta: suspend (String) -> Unit,
    ): LocalGenerationResult {
        var raw = ""
        callbackFlow<String> {
            val job = launch {
                try {
                    raw = engine.generate(
                        messagesJson = messagesJson,
                        toolsJson = toolsJson,
                        options = options,
                    ) { chunk -> trySend(chunk).isSuccess }
                    close()
                } catch (cause: Throwable) {
                    // The failure is rethrown from collect, so decoding below is skipped.
                    close(cause)
                }
            }
            // Runs when the collector stops early. If generate is still running, the engine is
            // cancelled. After a normal close the job is finished and cancel is skipped.
            awaitClose {
                if (job.isActive) engine.cancel()
            }
        }.buffer(Channel.UNLIMITED).collect { chunk -> onDelta(chunk) }
        // Un résultat illisible (ou absent) est traité comme une sortie invalide.
        return runCatching {
            LlmJson.instance.decodeFromString(LocalGenerationResult.serializer(), raw)
        }.getOrElse { LocalGenerationResult(ok = false, error = "BAD_OUTPUT") }
    }

    /**
     * Retire le plus ancien échange (du premier message non-`system` jusqu'au prochain `user`).
     * Renvoie faux s'il ne reste rien à couper avant le dernier message utilisateur.
     */
    private fun dropOldestExchange(conversation: MutableList<WireMessage>): Boolean {
        // Example: [system, user1, assistant1, tool, user2, assistant2, user3] gives first=1,
        // resumeAt=6, end=4, so three messages go and [system, user2, assistant2, user3] remains.
        // [system, user] returns false.
        val first = conversation.indexOfFirst { it.role != "system" }
        val resumeAt = conversation.indexOfLast { it.role == "user" }
        if (first < 0 || resumeAt <= first) return false
        // l'échange s'étend jusqu'au prochain message user (exclu)
        var end = first + 1
        while (end < resumeAt && conversation[end].role != "user") end++
        repeat(end - first) { conversation.removeAt(first) }
        return true
    }

    private suspend fun executeTool(call: WireToolCall): String {
        val name = call.function?.name.orEmpty()
        val tool = tools.firstOrNull { it.spec.name == name }
            ?: return "Outil inconnu : $name"
        return try {
            tool.execute(call.function?.arguments?.ifBlank { "{}" } ?: "{}")
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (cause: Exception) {
            "L'outil $name a échoué : ${cause.message ?: "erreur inconnue"}"
        }
    }

    private fun describe(error: String?): String = when {
        error == ERROR_CONTEXT_OVERFLOW ->
            "La demande est trop longue pour l'IA locale. Commence une nouvelle discussion."
        error?.startsWith("MODEL_LOAD") == true ->
            "Le modèle local n'a pas pu être chargé (fichier abîmé ou mémoire insuffisante)."
        else -> "Erreur de l'IA locale : $error"
    }

    /**
     * Paire `(messagesJson, toolsJson)` construite à partir des messages système, pour préchauffer
     * le moteur local.
     */
    fun warmupPayload(systemMessages: List<ConversationMessage>): Pair<String, String> {
        val messagesJson = LlmJson.instance.encodeToString(
            ListSerializer(WireMessage.serializer()),
            systemMessages.toWireMessages(),
        )
        return messagesJson to toolsJson
    }

    companion object {
        const val ERROR_CANCELLED = "CANCELLED"
        const val ERROR_CONTEXT_OVERFLOW = "CONTEXT_OVERFLOW"
        const val MAX_TOOL_ROUNDS = 4
    }
}
