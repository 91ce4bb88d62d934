package com.dortanex.core

/** Sortie audio des trames synthétisées, jouées dans l'ordre d'appel. */
interface AudioPlayback {
    /** Joue [frame] ; suspend tant que la sortie ne l'a pas acceptée. */
    suspend fun play(frame: AudioFrame)

    /** Coupe la lecture en cours et abandonne ce qui restait à jouer. */
    fun stop()
}
