package com.dortanex.android

import com.dortanex.android.speech.SherpaTextToSpeech
import com.dortanex.core.AudioFrame
import com.dortanex.core.MarkdownTextCleaner
import com.dortanex.core.SentenceEndType
import com.dortanex.core.SentenceFragment

import kotlinx.coroutines.channels.Channel

/**
 * Producteur du pipeline de lecture : synthétise le texte nettoyé de chaque
 * fragment segment par segment, puis émet une trame de silence après le
 * fragment selon son type de fin. S’arrête sans fermer le canal si la
 * génération de lecture a changé.
 */
internal suspend fun DortanexRuntime.produceSpeech(
    segments: List<SentenceFragment>,
    generationId: Int,
    engine: SherpaTextToSpeech,
    frames: Channel<AudioFrame>
) {
    for (segment in segments) {
        // Checked before each segment; a stale generation returns early and never reaches the
        // close below.
        if (generationId != readingGeneration) return
        for (piece in MarkdownTextCleaner.cleanWithSegments(segment.text)) {
            engine.synthesize(piece.text, piece.emphasized).collect { frame -> frames.send(frame) }
        }
        val base = when (segment.endType) {
            SentenceEndType.STRONG -> 280
            SentenceEndType.SOFT -> 130
            SentenceEndType.CUT -> 80
        }
        // Extra personality pause after a strong end, on top of the base pause.
        val addedPause = if (segment.endType == SentenceEndType.STRONG) {
            personality.pauseMs
        } else 0
        val pauseMs = base + addedPause
        if (pauseMs > 0 && engine.sampleRate > 0) {
            // Silent sample count, e.g. 22050 Hz with a 280 ms pause gives 22050 * 280 / 1000 =
            // 6174 zero samples.
            val silenceSamples = engine.sampleRate * pauseMs / 1000
            frames.send(AudioFrame(ShortArray(silenceSamples), engine.sampleRate))
        }
    }
    // Closing only after every segment marks the natural end of this generation's frames.
    frames.close()
}
