package com.dortanex.android

/** Enregistre le résultat de la vérification du compte de recherche. */
internal fun DortanexRuntime.applyAccountCheckMessage(message: String) {
    // Trimmed so leading or trailing whitespace and newlines are never stored.
    accountCheckMessage = message.trim()
    accountChecking = false
}
