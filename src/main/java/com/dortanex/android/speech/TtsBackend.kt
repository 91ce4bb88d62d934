/*
 * Lists the text-to-speech voices, each with its folder, display label and model file name.
 */
package com.dortanex.android.speech

enum class TtsBackend(
    val directoryName: String,
    val label: String,
    val modelFile: String,
) {
    VITS_SIWIS_FR("tts-vits-siwis-fr", "VITS Piper Siwis FR", "fr_FR-siwis-medium.onnx"),
    VITS_AMY_EN("tts-vits-amy-en", "VITS Piper Amy EN", "en_US-amy-medium.onnx"),
}
