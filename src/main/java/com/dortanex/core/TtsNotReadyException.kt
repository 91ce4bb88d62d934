package com.dortanex.core

/** Synthèse vocale (TTS) indisponible. */
class TtsNotReadyException(message: String) : IllegalStateException(message)
