/*
 * Chat content pieces: plain text, or an image with alt text and URL.
 */
package com.dortanex.android

private sealed class ChatPart {
    data class Texte(val text: String) : ChatPart()
    data class Image(val alt: String, val url: String) : ChatPart()
}
