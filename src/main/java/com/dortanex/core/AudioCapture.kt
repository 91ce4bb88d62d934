package com.dortanex.core

import kotlinx.coroutines.flow.Flow

/** Source audio (micro). */
interface AudioCapture {
    /** Flux froid de trames ; la capture démarre à la collecte et s'arrête à son annulation. */
    fun frames(): Flow<AudioFrame>
}
