package com.dortanex.core

/** Échec d'un appel LLM ; le message est montré à l'utilisateur. */
class LlmException(message: String) : Exception(message)
