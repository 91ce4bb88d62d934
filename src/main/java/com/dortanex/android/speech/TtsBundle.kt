/*
 * Describes one text-to-speech voice on disk: the model, its .json companion and tokens.txt under
 * root, plus a data directory that must hold entries.
 */
package com.dortanex.android.speech

import java.io.File

data class TtsBundle(
    val backend: TtsBackend,
    val root: File,
    val dataDir: File,
) {
    fun file(name: String): File = File(root, name)

    private fun requiredFiles(): List<File> = listOf(
        file(backend.modelFile),
        file(backend.modelFile + ".json"),
        file("tokens.txt"),
    )

    // The data directory counts as missing when it is absent or empty.
    val missingFiles: List<String>
        get() = buildList {
            requiredFiles().filterNot { it.isFile }.forEach { add(it.name) }
            if (!dataDir.isDirectory || dataDir.listFiles().isNullOrEmpty()) add(dataDir.name)
        }

    val isComplete: Boolean
        get() = missingFiles.isEmpty()

    /**
     * Leaves out the data directory, so only the three files are summed.
     */
    val totalBytes: Long
        get() = requiredFiles().sumOf { it.length() }
}
