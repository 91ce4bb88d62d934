/*
 * Runs the Android runtime end to end under Robolectric and checks spoken replies, voice turns,
 * reading aloud, the STT check and missing models. Every test starts from setUp. It writes the
 * model files, installs the device and host audio replacements, hooks an AudioTrack listener and
 * only then builds the runtime. tearDown cancels the runtime's scope before closing the server.
 * The listener's two counters, played and loudest, are how the tests see audio output: together
 * they track every 16-bit sample written to any AudioTrack during a test.
 */
package com.dortanex.android

import com.dortanex.android.speech.DialogueVoicePipeline
import com.dortanex.android.speech.SherpaSpeechToText
import com.dortanex.android.speech.SherpaVoiceActivityDetector
import com.dortanex.android.speech.SttModelStore
import com.dortanex.core.AudioCapture
import com.dortanex.core.AudioFrame
import com.dortanex.core.DialogueEvent
import com.dortanex.core.DialogueState
import com.dortanex.host.DeviceStandIns
import com.dortanex.host.HostAudio
import com.dortanex.host.ShadowPcmAudioTrack
import android.os.Looper
import java.io.File
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.abs
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAudioTrack

/** Spoken replies, voice input, reading aloud and the STT check, on the sherpa-onnx stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowPcmAudioTrack::class])
class SpeechTest {
    private val app = RuntimeEnvironment.getApplication()
    private val server = TestServer()
    /**
     * Model folder that setUp fills before the runtime is built, and that missingModelsAreReported
     * partly deletes.
     */
    private val models = File(app.filesDir, "models")
    /**
     * Counts samples, not bytes, written to AudioTrack since the test began. Tests compare it
     * before and after a stop.
     */
    private val played = AtomicInteger()
    /**
     * Largest absolute sample value seen so far, which tells real tones from silence.
     */
    private val loudest = AtomicInteger()
    private lateinit var runtime: DortanexRuntime

    @Before
    fun setUp() {
        // The stand-in only checks that the model files exist.
        listOf(
            "vad/silero_vad.onnx", "fastconformer-ctc-fr/model.int8.onnx", "fastconformer-ctc-fr/tokens.txt",
            "tts-vits-siwis-fr/fr_FR-siwis-medium.onnx", "tts-vits-siwis-fr/fr_FR-siwis-medium.onnx.json",
            "tts-vits-siwis-fr/tokens.txt", "tts-vits-siwis-fr/espeak-ng-data/phontab",
        ).forEach { File(models, it).apply { parentFile!!.mkdirs() }.writeText("stand-in") }
        DeviceStandIns.install(app, File(app.filesDir, "documents"))
        HostAudio.install()
        // Samples (16-bit, little endian) written to AudioTrack, and the loudest of them.
        ShadowAudioTrack.addAudioDataListener { _, data, _ ->
            val pcm = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
            // remaining() on the short view is the byte length halved, so 4410 bytes add 2205
            // samples.
            played.addAndGet(pcm.remaining())
            // toInt() comes before abs, so -32768 becomes 32768 instead of wrapping.
            // accumulateAndGet with maxOf keeps the running maximum across listener calls.
            while (pcm.hasRemaining()) loudest.accumulateAndGet(abs(pcm.get().toInt()), ::maxOf)
        }
        // Built last, once the model files, audio replacements and listener are in place.
        runtime = newRuntime(server)
    }

    @After
    fun tearDown() {
        // Stops the runtime's coroutines first, so none is still using the server when it closes.
        runtime.scope.cancel()
        server.close()
    }

    /**
     * Writes text as speech into file through HostAudio and returns the same file, so it can go
     * straight to feed or serve as an STT sample.
     */
    private fun say(text: String, file: File): File = file.also { HostAudio.say(app, text, it) }

    @Test
    fun replyIsSpokenThroughTheAudioTrack() {
        runtime.send("Salut")
        waitFor { runtime.turns.isNotEmpty() }
        waitFor { runtime.status.state == DialogueState.LISTENING }
        // "Réponse à : Salut" in tones of 65 ms a character, at 22050 Hz, all played before the end.
        val atEnd = played.get()
        assertTrue(atEnd > 22050 && loudest.get() > 10_000)
        // Advancing the main looper half a second and letting other threads run must add no
        // sample, so playback had already ended when the dialogue returned to listening.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        Thread.sleep(50)
        assertEquals(atEnd, played.get())
    }

    @Test
    fun spokenPhraseBecomesATurn() {
        HostAudio.feed(say("quelle heure est-il", File(app.filesDir, "question.wav")))
        // The WAV is queued as capture input before listening starts. Recognition plus reply get
        // up to 30 s here.
        runtime.toggleListening()
        waitFor(30_000) { runtime.turns.isNotEmpty() }

        assertEquals("quelle heure est-il", runtime.turns.single().user)
        assertEquals("Réponse à : quelle heure est-il", runtime.turns.single().assistant)
        // A second toggle turns listening off, and the flag drops at once with no wait.
        runtime.toggleListening()
        assertFalse(runtime.listening)
    }

    @Test
    fun voicePipelineEndsWithItsCapture() {
        // Collects every event the pipeline reports through its callback.
        val failures = mutableListOf<DialogueEvent>()
        // The speech-to-text model comes from the files written in setUp, and the !! fails the
        // test if best returns null.
        val pipeline = DialogueVoicePipeline(
            capture = object : AudioCapture {
                // Capture whose flow throws as soon as it is collected.
                override fun frames(): Flow<AudioFrame> = flow { throw IOException("Micro débranché") }
            },
            detector = SherpaVoiceActivityDetector(File(models, "vad/silero_vad.onnx")),
            speechToText = SherpaSpeechToText(SttModelStore.best(app)!!),
        ) { failures += it }
        pipeline.start(runtime.scope)
        // The capture failure must end the pipeline on its own and arrive as exactly one Failure
        // carrying the exception message.
        waitFor { !pipeline.isRunning }
        assertEquals(listOf(DialogueEvent.Failure("Micro débranché")), failures)
    }

    @Test
    fun readingAloudStopsWhenAsked() {
        runtime.readAloud("Une première phrase assez longue. Puis une seconde phrase.")
        // Waiting for more than 11025 samples makes sure speech is under way before the stop.
        waitFor { played.get() > 11025 }
        runtime.stopReading()
        val atStop = played.get()
        // reading must already be false when stopReading returns, without idling the looper.
        assertFalse(runtime.reading)
        // Two seconds later, at most the frame being written when the reading stopped has followed.
        repeat(50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(40))
            Thread.sleep(5)
        }
        assertTrue(played.get() - atStop <= 441)
    }

    @Test
    fun sttCheckReportsTheTranscriptionAndItsErrors() {
        val samples = File(app.filesDir, "stt-samples").apply { mkdirs() }
        say("bonjour tout le monde", File(samples, "essai.wav"))
        // The reference has one more word, à, than the spoken audio, which the report must count
        // as exactly one deletion.
        File(samples, "essai.txt").writeText("bonjour à tout le monde")
        // The model has to reach Ready before checkStt. sttSamples then lists the single WAV from
        // the folder.
        runtime.loadStt()
        waitFor { runtime.sttState is SttState.Ready }
        runtime.checkStt(runtime.sttSamples.single())
        waitFor { runtime.sttReport != null }

        val report = runtime.sttReport!!
        assertEquals("essai.wav", report.file)
        assertEquals("bonjour tout le monde", report.transcription.text)
        assertEquals(1, report.wordErrorRate!!.deletions)
    }

    @Test
    fun missingModelsAreReported() {
        // Only the VAD folder is removed. The missing list names just the file, silero_vad.onnx,
        // without its folder.
        File(models, "vad").deleteRecursively()
        // With a model absent, toggling sets the message and leaves listening off.
        runtime.toggleListening()
        assertEquals("Modèles de reconnaissance vocale absents", runtime.message)
        assertFalse(runtime.listening)
        runtime.loadStt()
        assertEquals(SttState.Missing(listOf("silero_vad.onnx")), runtime.sttState)
    }
}
