package com.dortanex.android.speech

/**
 * Backends ASR disponibles, avec le sous-répertoire de leur modèle et leurs
 * paramètres.
 */
enum class SttBackend(
    /** Sous-répertoire du modèle. */
    val directoryName: String,
    /** Nom affiché. */
    val label: String,
    /** Nombre de cases mel de l'extraction avant le modèle. */
    val featureDim: Int,
) {
    /** Qwen3-ASR 0.6B int8, 128 mel. */
    QWEN3_ASR("qwen3-asr-0.6b-int8", "Qwen3-ASR 0.6B int8", featureDim = 128),

    /** FastConformer CTC int8, 80 mel. */
    FAST_CONFORMER_CTC("fastconformer-ctc-fr", "FastConformer CTC fr+5 int8", featureDim = 80),
}
