package com.dortanex.android.llm

import android.util.Log

/**
 * Liaison JNI vers llama.cpp (bibliothèque native « dortanex_llama »). Les textes passent en UTF-8 ;
 * un handle désigne un modèle chargé (0 = aucun).
 */
object LlamaNative {
    /** Vrai si la bibliothèque native a pu être chargée sur cet appareil. */
    val isAvailable: Boolean = try {
        System.loadLibrary("dortanex_llama")
        true
    } catch (error: UnsatisfiedLinkError) {
        Log.w("DortanexLlm", "Bibliothèque native absente", error)
        false
    }

    external fun nativeInitBackends(libDir: String)

    external fun nativeLoad(path: String, contextSize: Int, batchSize: Int, threads: Int): Long

    /** Génère la réponse ; [onPiece] reçoit chaque morceau et renvoie false pour arrêter. Résultat : JSON. */
    external fun nativeGenerate(
        handle: Long,
        messagesJson: ByteArray,
        toolsJson: ByteArray,
        maxTokens: Int,
        temperature: Float,
        topK: Int,
        topP: Float,
        repeatPenalty: Float,
        onPiece: (ByteArray) -> Boolean,
    ): ByteArray?

    /** Calcule le préfixe (système + outils) et l'enregistre dans [cachePath]. Résultat : JSON. */
    external fun nativeWarmup(handle: Long, messagesJson: ByteArray, toolsJson: ByteArray, cachePath: String): ByteArray?

    external fun nativeCancel(handle: Long)

    external fun nativeResetCache(handle: Long)

    external fun nativeFree(handle: Long)

    external fun nativeInfo(handle: Long): String?
}
