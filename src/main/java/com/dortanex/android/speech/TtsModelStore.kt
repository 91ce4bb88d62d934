/*
 * Maps every TtsBackend to its folder under files/models, with an espeak-ng-data subfolder, and
 * picks or looks up bundles from that list.
 */
package com.dortanex.android.speech

import android.content.Context
import java.io.File

object TtsModelStore {
    private const val ROOT_DIRECTORY = "models"
    private const val DATA_DIRECTORY = "espeak-ng-data"

    fun bundles(context: Context): List<TtsBundle> {
        val root = File(context.filesDir, ROOT_DIRECTORY)
        return TtsBackend.entries.map { backend ->
            val bundleRoot = File(root, backend.directoryName)
            TtsBundle(
                backend = backend,
                root = bundleRoot,
                dataDir = File(bundleRoot, DATA_DIRECTORY),
            )
        }
    }

    /**
     * Enum declaration order decides which complete voice is returned; null if none is complete.
     */
    fun best(context: Context): TtsBundle? =
        bundles(context).firstOrNull { it.isComplete }

    /**
     * first() always finds a match, since bundles() maps every entry.
     */
    fun bundle(context: Context, backend: TtsBackend): TtsBundle =
        bundles(context).first { it.backend == backend }
}
