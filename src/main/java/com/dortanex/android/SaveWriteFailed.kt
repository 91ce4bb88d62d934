/*
 * Sets the image save message to a write-failure notice.
 */
package com.dortanex.android

internal class SaveWriteFailed(private val runtime: DortanexRuntime) {
    fun run() {
        runtime.imageSaveMessage = "Écriture impossible"
    }
}
