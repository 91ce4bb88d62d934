/*
 * Shows a failed image save, using a network-error text when the exception has no message.
 */
package com.dortanex.android

internal class SaveErrorNotice(
    private val runtime: DortanexRuntime,
    private val error: Exception,
) {
    fun run() {
        runtime.imageSaveMessage = "Échec : ${error.message ?: "erreur réseau"}"
    }
}
