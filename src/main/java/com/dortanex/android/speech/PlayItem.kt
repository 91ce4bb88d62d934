package com.dortanex.android.speech

import com.dortanex.core.AudioFrame

/** Item du canal de lecture : soit une trame audio, soit un repère de fin de phrase. */
sealed interface PlayItem {
    data class Frame(val frame: AudioFrame) : PlayItem
    /**
     * Carries the sentence's text rather than audio, marking where that sentence's frames end in
     * the channel.
     */
    data class SentenceEnd(val sentence: String) : PlayItem
}
