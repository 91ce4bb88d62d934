package com.dortanex.core

/** Une phrase ou un morceau de phrase découpé, avec le type de sa fin. */
data class SentenceFragment(
    val text: String,
    val endType: SentenceEndType,
)
