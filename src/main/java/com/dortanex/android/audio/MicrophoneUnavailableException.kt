package com.dortanex.android.audio

import java.io.IOException

/** Le micro ne peut pas être ouvert (permission refusée, paramètres refusés par AudioRecord). */
class MicrophoneUnavailableException(message: String, cause: Throwable? = null) : IOException(message, cause)
