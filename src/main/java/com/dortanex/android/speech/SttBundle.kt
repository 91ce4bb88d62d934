/*
 * Describes one speech-recognition model set on disk and reports which of its files are absent and
 * their total size.
 */
package com.dortanex.android.speech

import java.io.File

data class SttBundle(
    val backend: SttBackend,
    val root: File,
    val requiredFiles: List<File>,
    val vad: File,
) {
    fun file(name: String): File = File(root, name)

    val missingFiles: List<String>
        get() = buildList {
            requiredFiles.filterNot { it.isFile }.forEach { add(it.name) }
            // The VAD file is always reported under this fixed name, not under vad.name.
            if (!vad.isFile) add("silero_vad.onnx")
        }

    val isComplete: Boolean
        get() = missingFiles.isEmpty()

    val totalBytes: Long
        get() = requiredFiles.sumOf { it.length() } + vad.length()
}
