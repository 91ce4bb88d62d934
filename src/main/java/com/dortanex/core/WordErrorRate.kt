package com.dortanex.core

/** Comptes d'erreurs de mots d'une transcription, calculés par [WordErrorRateCalculator]. */
data class WordErrorRate(
    val reference: String,
    val hypothesis: String,
    val substitutions: Int,
    val deletions: Int,
    val insertions: Int,
    /** Nombre de mots de la référence une fois normalisée. */
    val referenceWordCount: Int,
)
