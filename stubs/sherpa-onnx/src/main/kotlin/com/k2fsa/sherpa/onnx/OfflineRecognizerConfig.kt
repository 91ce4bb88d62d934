// Stand-in for the sherpa-onnx library, written for this project: no native code, no model is read.
package com.k2fsa.sherpa.onnx

data class FeatureConfig(
    val sampleRate: Int,
    val featureDim: Int,
)

data class OfflineNemoEncDecCtcModelConfig(
    val model: String = "",
)

data class OfflineQwen3AsrModelConfig(
    val convFrontend: String = "",
    val encoder: String = "",
    val decoder: String = "",
    /** A directory. */
    val tokenizer: String = "",
)

data class OfflineModelConfig(
    val nemo: OfflineNemoEncDecCtcModelConfig = OfflineNemoEncDecCtcModelConfig(),
    val qwen3Asr: OfflineQwen3AsrModelConfig = OfflineQwen3AsrModelConfig(),
    val tokens: String,
    val numThreads: Int,
)

data class OfflineRecognizerConfig(
    val featConfig: FeatureConfig,
    val modelConfig: OfflineModelConfig,
)
