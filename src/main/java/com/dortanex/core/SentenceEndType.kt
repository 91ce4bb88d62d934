package com.dortanex.core

/** Force de la frontière ayant terminé une phrase. */
enum class SentenceEndType { STRONG, SOFT, CUT }
