package com.dortanex.core

/** Raised when speech recognition is used before it is ready. */
class SttNotReadyException(message: String) : IllegalStateException(message)
