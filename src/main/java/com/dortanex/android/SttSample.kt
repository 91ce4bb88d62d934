package com.dortanex.android

import java.io.File

/** Échantillon d'évaluation embarqué. */
data class SttSample(
    val wav: File,
    /** Transcription de référence si disponible, sinon null. */
    val reference: String?,
)
