package com.dortanex.android

import com.dortanex.core.MonoAudio
import com.dortanex.core.PcmWav
import java.io.File

/** Décode le fichier WAV en audio mono 16 kHz. */
internal fun decodeWavFile(file: File): MonoAudio {
    val parsed = PcmWav.read(file.readBytes())
    // Output is mono at 16000 Hz; the whole file is read into memory first.
    return PcmWav.decodeToMono(parsed, 16000)
}
