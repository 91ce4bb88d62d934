/*
 * Delegates directly to the runtime's stopMusic, with no checks of its own.
 */
package com.dortanex.android

internal fun DortanexRuntime.stopMusicTool() {
    stopMusic()
}
