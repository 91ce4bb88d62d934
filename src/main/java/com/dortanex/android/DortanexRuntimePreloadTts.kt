/*
 * Loads the speech engine from the runtime, catching any load error and logging it instead of
 * letting it reach the caller.
 */
package com.dortanex.android

import android.util.Log
import com.dortanex.android.speech.SherpaTextToSpeech

    internal suspend fun DortanexRuntime.preloadTts(engine: SherpaTextToSpeech) {
        runCatching {
            engine.load()
        }.onFailure { error ->
            Log.e(DortanexRuntime.TAG, "Chargement TTS impossible", error)
        }
    }
