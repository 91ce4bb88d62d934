package com.dortanex.android.speech

import android.os.SystemClock
import android.util.Log
import com.dortanex.core.AudioFrame
import com.dortanex.core.AudioPlayback
import com.dortanex.core.DialogueEvent
import com.dortanex.core.DialogueState
import com.dortanex.core.DialogueStatus
import com.dortanex.core.MarkdownTextCleaner
import com.dortanex.core.SentenceEndType
import com.dortanex.core.SentenceFragment
import com.dortanex.core.SentenceSplitter
import com.dortanex.core.TextToSpeech
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Orchestre la prise de parole de la réponse en la découpant par phrases :
 * chaque phrase complète est synthétisée aussitôt et jouée à la suite, pendant
 * que la génération continue.
 *
 * Émet l'avancement de l'affichage ([DialogueEvent.SpeechProgress]) ainsi que
 * le début et la fin de lecture ([DialogueEvent.TtsStarted]/[DialogueEvent.TtsFinished]).
 * Toutes les callbacks y compris [onEvent] sont appelées dans [scope]. Sans
 * moteur de synthèse ([tts] fourni en paresseux renvoie `null`), se contente
 * d'avancer l'affichage.
 */
class ResponseSpeaker(
    private val scope: CoroutineScope,
    private val tts: () -> TextToSpeech?,
    private val playback: AudioPlayback,
    private val onEvent: suspend (DialogueEvent) -> Unit,
    private val sentencePauseMs: () -> Int = { 0 },
) {
    private val splitter = SentenceSplitter()
    private var lastResponse = ""
    private var lastState = DialogueState.IDLE

    /** Longueur du préfixe de la réponse déjà révélé à l'écran. */
    private var revealCursor = 0

    private val queue = Channel<SentenceFragment>(Channel.UNLIMITED)
    private val pending = AtomicInteger(0)
    private var speakJob: Job? = null
    private var flushJob: Job? = null
    private var llmDone = false

    /** Début de lecture émis pour ce tour. */
    private var startedEmitted = false

    /** Lecture terminée émise pour ce tour. */
    private var finishedEmitted = false

    val isIdle: Boolean get() = pending.get() == 0

    /**
     * Ingère un nouvel état : découpe par phrase le texte ajouté depuis l'état
     * précédent et clôt le tour quand la génération s'achève.
     */
    fun onState(status: DialogueStatus) {
        // Nouveau tour : le LLM repasse en réflexion (ou la réponse ne repart
        // plus du même préfixe) → purge les phrases obsolètes et remet les
        // compteurs à zéro.
        if (status.state == DialogueState.THINKING &&
            lastState != DialogueState.THINKING ||
            !status.response.startsWith(lastResponse)
        ) resetTurn()
        lastState = status.state
        if (status.state == DialogueState.ERROR ||
            status.state == DialogueState.CANCELLED
        ) {
            stop()
            // stop() cleared lastResponse. Restoring it keeps a later state carrying the same text
            // from being replayed as a new delta.
            lastResponse = status.response
            return
        }

        // Safe only because a response that no longer extends the previous one resets the turn
        // first. After a reset, lastResponse is empty, so the whole response becomes the delta.
        val delta = status.response.substring(lastResponse.length)
        lastResponse = status.response
        if (delta.isNotEmpty()) {
            lastPushAt = SystemClock.elapsedRealtime()
            enqueue(splitter.push(delta))
            scheduleFlush()
        }
        // SPEAKING marks the end of generation. llmDone makes the final flush of a trailing,
        // unterminated sentence happen once per turn.
        if (status.state == DialogueState.SPEAKING && !llmDone) {
            llmDone = true
            enqueue(splitter.flush())
            maybeFinish()
        }
    }

    /** Coupe la lecture et purge la file (annulation, erreur, nouveau tour). */
    fun stop() {
        speakJob?.cancel()
        speakJob = null
        // Vide la file d'attente.
        while (queue.tryReceive().isSuccess) {
            pending.decrementAndGet()
        }
        splitter.reset()
        lastResponse = ""
        revealCursor = 0
        lastPushAt = 0L
        llmDone = false
        startedEmitted = false
        finishedEmitted = false
        // The drain loop above covers only queued fragments. Forcing zero also drops the fragments
        // the cancelled job held and had not played, which it will never decrement.
        pending.set(0)
        playback.stop()
    }

    private fun resetTurn() {
        // Remet tous les compteurs à zéro pour le nouveau tour.
        stop()
    }

    /** Met les phrases en file et démarre la lecture si besoin. */
    private fun enqueue(sentences: List<SentenceFragment>) {
        if (sentences.isEmpty()) return
        for (fragment in sentences) {
            // pending counts fragments not yet played. The consumer decrements it once it reaches
            // each SentenceEnd, after the sentence's frames.
            if (queue.trySend(fragment).isSuccess) pending.incrementAndGet()
        }
        ensureSpeaking()
    }

    private fun ensureSpeaking() {
        // Only one speaking job runs at a time. The queue outlives the job, so fragments enqueued
        // while it runs are picked up by the same producer.
        if (speakJob?.isActive == true) return
        speakJob = scope.launch {
            // Each job has its own item channel, so frames from a cancelled job cannot reach a
            // later turn.
            val items = Channel<PlayItem>(Channel.UNLIMITED)

            // Producteur : synthétise les phrases dans l'ordre et les relaie à la
            // lecture, puis un repère de fin (et la pause de silence) — sans
            // attendre que la phrase soit entièrement jouée.
            val producer = launch {
                for (fragment in queue) {
                    val engine = tts()
                    val plain = if (engine != null) {
                        MarkdownTextCleaner.cleanWithSegments(fragment.text)
                    } else {
                        emptyList()
                    }
                    // Sans moteur de synthèse (ou phrase vide une fois nettoyée),
                    // l'avancement de l'affichage reste garanti par le repère de fin.
                    if (engine != null && plain.isNotEmpty()) {
                        try {
                            if (!startedEmitted) {
                                startedEmitted = true
                                onEvent(DialogueEvent.TtsStarted)
                            }
                            engine.load()
                            for (segment in plain) {
                                engine.synthesize(segment.text, segment.emphasized)
                                    .collect { items.send(PlayItem.Frame(it)) }
                            }
                            val pause = pauseAfter(fragment, engine.sampleRate)
                            if (pause != null) items.send(PlayItem.Frame(pause))
                        } catch (cancelled: CancellationException) {
                            // Rethrown so cancelling speakJob stops the producer instead of being
                            // logged as a synthesis failure.
                            throw cancelled
                        } catch (failure: Exception) {
                            Log.e(TAG, "Synthèse impossible pour « ${fragment.text} »", failure)
                        }
                    }
                    // Always sent, even without an engine, with an empty cleaned text or after a
                    // failure, so the display still advances past this sentence.
                    items.send(PlayItem.SentenceEnd(fragment.text))
                }
            }

            // Consommateur : rejoue les trames dans l'ordre, et avance l'affichage
            // au rythme de la lecture.
            for (item in items) {
                when (item) {
                    is PlayItem.Frame -> playback.play(item.frame)
                    is PlayItem.SentenceEnd -> {
                        advanceReveal(item.sentence)
                        pending.decrementAndGet()
                        maybeFinish()
                    }
                }
            }
            producer.join()
        }
    }

    /**
     * Silence final de [fragment] selon sa coupure, majoré de [sentencePauseMs]
     * sur une coupure forte. `null` si la durée ou la fréquence
     * d'échantillonnage n'est pas positive.
     */
    private fun pauseAfter(fragment: SentenceFragment, sampleRate: Int): AudioFrame? {
        val baseMs = when (fragment.endType) {
            SentenceEndType.STRONG -> STRONG_PAUSE_MS
            SentenceEndType.SOFT -> SOFT_PAUSE_MS
            SentenceEndType.CUT -> CUT_PAUSE_MS
        }
        val extraMs = if (fragment.endType == SentenceEndType.STRONG) sentencePauseMs() else 0
        val totalMs = baseMs + extraMs
        if (totalMs <= 0 || sampleRate <= 0) return null
        // Example: 24000 Hz at 280 ms gives 24000 * 280 / 1000 = 6720 samples. coerceAtLeast(1)
        // keeps a non-empty frame when the product rounds down to 0, e.g. 3 Hz at 80 ms.
        val count = (sampleRate * totalMs / 1000).coerceAtLeast(1)
        return AudioFrame(ShortArray(count), sampleRate)
    }

    /** Trouve la phrase lue dans la réponse et avance l'index de révélation. */
    private suspend fun advanceReveal(sentence: String) {
        val index = lastResponse.indexOf(sentence, startIndex = revealCursor)
        // If the sentence is not found verbatim after the cursor, the cursor still moves by its
        // length so progress never stalls. Example: cursor 10 and a 25-character sentence give 35.
        revealCursor = if (index >= 0) index + sentence.length else revealCursor + sentence.length
        onEvent(DialogueEvent.SpeechProgress(revealCursor))
    }

    private var lastPushAt = 0L

    /**
     * Watchdog : si aucun delta n'arrive depuis [FLUSH_MILLIS], décharge le texte
     * en attente.
     */
    private fun scheduleFlush() {
        flushJob?.cancel()
        flushJob = scope.launch {
            delay(FLUSH_MILLIS)
            if (splitter.hasPendingText) {
                val idleFor = SystemClock.elapsedRealtime() - lastPushAt
                // The flush happens only after FLUSH_MILLIS with no new delta, so a sentence left
                // unfinished by a stalled stream still gets spoken.
                if (idleFor >= FLUSH_MILLIS) {
                    enqueue(splitter.flush())
                }
            }
            // Also checked here because a flush may empty the last pending work after generation
            // has already ended.
            maybeFinish()
        }
    }

    /**
     * Émet [DialogueEvent.TtsFinished] (précédé de [DialogueEvent.TtsStarted] s'il
     * n'a pas encore été émis) une fois le LLM terminé et toutes les phrases
     * traitées.
     */
    private fun maybeFinish() {
        // finishedEmitted keeps TtsFinished to once per turn. stop() clears it for the next turn.
        if (llmDone && pending.get() == 0 && !finishedEmitted) {
            finishedEmitted = true
            scope.launch {
                if (!startedEmitted) {
                    startedEmitted = true
                    onEvent(DialogueEvent.TtsStarted)
                }
                onEvent(DialogueEvent.TtsFinished)
            }
        }
    }

    companion object {
        private const val TAG = "ResponseSpeaker"
        private const val FLUSH_MILLIS = 400L

        // Silences de fin par type de coupure.
        private const val STRONG_PAUSE_MS = 280
        private const val SOFT_PAUSE_MS = 130
        private const val CUT_PAUSE_MS = 80
    }
}
