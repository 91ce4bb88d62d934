/*
 * Builds the on-disk layout of each speech-recognition backend under the app's files directory and
 * picks the first one whose files are all present. Both bundles share one VAD file under
 * models/vad.
 */
package com.dortanex.android.speech

import android.content.Context
import java.io.File

object SttModelStore {
    private const val ROOT_DIRECTORY = "models"
    private const val VAD_DIRECTORY = "vad"

    fun bundles(context: Context): List<SttBundle> {
        val root = File(context.filesDir, ROOT_DIRECTORY)
        val vad = File(File(root, VAD_DIRECTORY), "silero_vad.onnx")
        // The order of this list sets priority for best(): FAST_CONFORMER_CTC is chosen over
        // QWEN3_ASR when both are complete.
        return listOf(SttBackend.FAST_CONFORMER_CTC, SttBackend.QWEN3_ASR).map { backend ->
            val bundleRoot = File(root, backend.directoryName)
            val required = when (backend) {
                SttBackend.FAST_CONFORMER_CTC -> listOf(
                    File(bundleRoot, "model.int8.onnx"),
                    File(bundleRoot, "tokens.txt"),
                )
                SttBackend.QWEN3_ASR -> listOf(
                    File(bundleRoot, "conv_frontend.onnx"),
                    File(bundleRoot, "encoder.int8.onnx"),
                    File(bundleRoot, "decoder.int8.onnx"),
                    File(bundleRoot, "tokenizer/vocab.json"),
                    File(bundleRoot, "tokenizer/merges.txt"),
                    File(bundleRoot, "tokenizer/tokenizer_config.json"),
                )
            }
            SttBundle(
                backend = backend,
                root = bundleRoot,
                requiredFiles = required,
                vad = vad,
            )
        }
    }

    /**
     * Returns null when no bundle is complete; bundles are rebuilt and checked on disk on every
     * call.
     */
    fun best(context: Context): SttBundle? =
        bundles(context).firstOrNull { it.isComplete }

    /**
     * Rebuilds the same VAD path as bundles(), so it must stay in step with ROOT_DIRECTORY and
     * VAD_DIRECTORY.
     */
    fun isVadReady(context: Context): Boolean =
        File(File(File(context.filesDir, ROOT_DIRECTORY), VAD_DIRECTORY), "silero_vad.onnx").isFile
}
