// Stand-in for the sherpa-onnx library, written for this project: no native code, no model is read.
package com.k2fsa.sherpa.onnx

data class OfflineTtsVitsModelConfig(
    val model: String,
    val tokens: String,
    val dataDir: String,
)

data class OfflineTtsModelConfig(
    val vits: OfflineTtsVitsModelConfig,
    val numThreads: Int,
)

data class OfflineTtsConfig(
    val model: OfflineTtsModelConfig,
    val maxNumSentences: Int,
)
