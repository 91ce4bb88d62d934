package com.dortanex.android

import android.util.Log

import com.dortanex.android.speech.SherpaTextToSpeech
import com.dortanex.core.AudioFrame
import com.dortanex.core.SentenceSplitter

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch

/** Lit le texte : génération séquentielle et lecture immédiate des fragments. */
internal suspend fun DortanexRuntime.speakText(
    scope: CoroutineScope,
    engine: SherpaTextToSpeech,
    clean: String,
    generation: Int,
) {
    try {
        engine.load()
        val sentenceSplitter = SentenceSplitter()
        // flush() runs after push() so any fragment push() did not return is still spoken.
        val fragments = sentenceSplitter.push(clean) + sentenceSplitter.flush()
        // The channel is unlimited, so send never waits and generation can get ahead of playback.
        val channel = Channel<AudioFrame>(Channel.UNLIMITED)
        // Une coroutine producteur remplit le canal (génération), pendant que la coroutine
        // consommatrice le vide (lecture), dans l'ordre des fragments.
        val producer = scope.launch {
            for (fragment in fragments) {
                channel.send(engine.speak(fragment, currentVoice.runtimeId))
            }
            channel.close()
        }
        for (frame in channel) {
            // A newer reading has replaced this one. Stop generating and return without playing.
            if (generation != readingGeneration) { producer.cancel(); return }
            playback.play(frame)
        }
        producer.join()
    } catch (exception: CancellationException) {
        throw exception
    } catch (exception: Exception) {
        Log.e("DortanexRuntime", "Lecture du texte impossible", exception)
    } finally {
        // Only the current reading clears the flag, so a replaced call cannot switch off a newer
        // one.
        if (generation == readingGeneration) setReading(false)
    }
}
