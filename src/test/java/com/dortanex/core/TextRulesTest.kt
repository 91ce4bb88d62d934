/*
 * Checks the text and audio rules used around speech: system prompt variants, sentence splitting
 * for spoken output, Markdown cleaning, WAV reading and resampling, and word error rates. Each
 * test calls one object with fixed input and compares exact results. The wav helper builds
 * in-memory files with chosen format fields to exercise the reader.
 */
package com.dortanex.core

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class TextRulesTest {
    @Test
    fun systemPromptForLocalModelWithoutWebSearch() {
        // Expected: the provider prefix and the :free suffix are stripped down to qwen3, and the
        // local model gets the two-sentence limit. Without web search, the prompt says so and
        // never names the tool.
        val prompt = SystemPrompt.build(webSearch = false, modelName = "openrouter/qwen3:free", localModel = true)
        assertTrue(prompt.startsWith("Tu es ${Personalities.byId(null).firstName}, "))
        assertTrue(prompt.contains("Tu fonctionnes avec le modèle qwen3. "))
        assertTrue(prompt.contains("réponds en 2 phrases maximum"))
        assertTrue(prompt.contains("La recherche web n'est pas configurée sur cet appareil"))
        assertFalse(prompt.contains("« recherche_web »"))
        assertTrue(prompt.endsWith("(description, objectifs, tâches, notes)."))
        assertTrue(SystemPrompt.DEFAULT.contains("« recherche_web »"))
        assertFalse(SystemPrompt.DEFAULT.contains("Tu fonctionnes avec le modèle"))
    }

    @Test
    fun sentenceSplitterCutsOnConfirmedEndsOnly() {
        val splitter = SentenceSplitter()
        // Only ends confirmed by the text that follows are emitted. Il est 3 waits, because a
        // digit may continue.
        assertEquals(listOf(SentenceFragment("Bonjour à tous.", SentenceEndType.STRONG)), splitter.push("Bonjour à tous. Il est 3"))
        // The comma inside 3,5 does not cut, the comma after degrés gives a SOFT end, and M. is
        // not taken as a sentence end.
        assertEquals(
            listOf(SentenceFragment("Il est 3,5 degrés,", SentenceEndType.SOFT), SentenceFragment("environ.", SentenceEndType.STRONG)),
            splitter.push(",5 degrés, environ. M. Dupont arrive !"),
        )
        // arrive ! closes the push with nothing after it, so it stays pending until flush.
        assertTrue(splitter.hasPendingText)
        assertEquals(listOf(SentenceFragment("M. Dupont arrive !", SentenceEndType.STRONG)), splitter.flush())
    }

    @Test
    fun sentenceSplitterForcesCutAtLastSpaceBeforeMax() {
        val splitter = SentenceSplitter(maxChars = 20)
        // un deux trois quatre fills 20 characters, so the cut goes at the last space before that
        // point. quatre cinq six sept also reaches 20, which leaves sept buffered.
        assertEquals(
            listOf(SentenceFragment("un deux trois", SentenceEndType.CUT), SentenceFragment("quatre cinq six", SentenceEndType.CUT)),
            splitter.push("un deux trois quatre cinq six sept"),
        )
        // flush returns leftover text with type CUT.
        assertEquals(listOf(SentenceFragment("sept", SentenceEndType.CUT)), splitter.flush())
    }

    @Test
    fun markdownCleanerDropsCodeBlocksAndMarkup() {
        val text = "# Titre\n\n> - **Gras** et [lien](https://x.fr) : `npm i`\n```kotlin\nval x = 1\n```\n1. Fin https://a.b/c photo.png [120, 45]"
        // Heading, quote, list and bold marks, link targets, backticks and the numbered-list
        // marker are stripped. The fenced code block, the URL, the image file name and the
        // bracketed numbers are removed entirely.
        assertEquals("Titre\nGras et lien : npm i\nFin", MarkdownTextCleaner.clean(text))
    }

    @Test
    fun markdownSegmentsIsolateBoldAndUseFrontmatterTitle() {
        // The front matter is replaced by its title, which joins the following text into Guide.
        // Attention. The bold run becomes its own emphasized segment, and the empty __ __ pair
        // yields no segment.
        assertEquals(
            listOf(
                MarkdownTextCleaner.EmphasizedSegment("Guide. Attention", false),
                MarkdownTextCleaner.EmphasizedSegment("très important", true),
                MarkdownTextCleaner.EmphasizedSegment("ici", false),
            ),
            MarkdownTextCleaner.cleanWithSegments("---\ntitle: 'Guide'\ndate: 2024\n---\n. Attention **très important** __ __ ici"),
        )
    }

    /**
     * Builds a WAV in memory with RIFF size, byte rate and block align left at 0. Samples are
     * always written as 16-bit values, whatever bits says, and a 3-byte LIST chunk plus its pad
     * byte sits before data.
     */
    private fun wav(bits: Int, channels: Int, rate: Int, samples: ShortArray, format: Int = 1): ByteArray {
        fun le(size: Int, fill: ByteBuffer.() -> Unit) = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN).apply(fill).array()
        val out = ByteArrayOutputStream()
        out.write("RIFF".toByteArray()); out.write(le(4) { putInt(0) }); out.write("WAVE".toByteArray())
        out.write("fmt ".toByteArray())
        out.write(le(20) { putInt(16); putShort(format.toShort()); putShort(channels.toShort()); putInt(rate); putInt(0); putShort(0); putShort(bits.toShort()) })
        // An odd-sized chunk is followed by a pad byte the reader must skip.
        out.write("LIST".toByteArray()); out.write(le(4) { putInt(3) }); out.write(byteArrayOf(1, 2, 3, 0))
        out.write("data".toByteArray()); out.write(le(4) { putInt(samples.size * 2) })
        out.write(le(samples.size * 2) { samples.forEach { putShort(it) } })
        return out.toByteArray()
    }

    @Test
    fun wavStereoIsMixedToMonoThenResampled() {
        // Each stereo pair is averaged after dividing by 32768: (16384, 0) gives 0.25, (-32768,
        // -16384) gives -0.75, (8192, 8192) gives 0.25, and (0, 0) gives 0.
        val audio = PcmWav.read(wav(16, 2, 32_000, shortArrayOf(16384, 0, -32768, -16384, 8192, 8192, 0, 0)))
        assertEquals(32_000, audio.sampleRate)
        assertArrayEquals(floatArrayOf(0.25f, -0.75f, 0.25f, 0f), audio.samples, 1e-6f)
        // Halving the rate keeps samples 0 and 2, which are 0.25 and 0.25. Averaging pairs would
        // instead have given -0.25 first.
        val down = PcmWav.resample(audio, 16_000)
        assertEquals(16_000, down.sampleRate)
        assertArrayEquals(floatArrayOf(0.25f, 0.25f), down.samples, 1e-6f)
    }

    @Test
    fun wavWithTheExtensibleFormatTagIsRead() {
        // 0xFFFE is read like the plain PCM tag: 16384 / 32768 = 0.5.
        assertArrayEquals(floatArrayOf(0.5f), PcmWav.read(wav(16, 1, 16_000, shortArrayOf(16384), format = 0xFFFE)).samples, 1e-6f)
    }

    @Test(expected = IllegalArgumentException::class)
    fun wavWithEightBitSamplesIsRefused() {
        // The header declares 8-bit samples, which the reader must reject with
        // IllegalArgumentException.
        PcmWav.read(wav(8, 1, 8_000, shortArrayOf(1, 2)))
    }

    @Test
    fun wordErrorRateCountsEditsAfterNormalizing() {
        // After lowercasing and dropping punctuation, chat to chien is 1 substitution and bien is
        // 1 insertion, over 3 reference words.
        val rate = WordErrorRateCalculator.compute("Le chat dort.", "le chien dort bien")
        assertEquals(listOf(1, 0, 1, 3), listOf(rate.substitutions, rate.deletions, rate.insertions, rate.referenceWordCount))
        // Apostrophes and hyphens split words, accents are removed and quotes dropped. The
        // reference then has 5 words, and only et is extra.
        val same = WordErrorRateCalculator.compute("L'été, peut-être « oui » !", "l ete peut etre oui et")
        assertEquals(listOf(0, 0, 1, 5), listOf(same.substitutions, same.deletions, same.insertions, same.referenceWordCount))
        // With the middle word missing, the alignment counts 1 deletion rather than a substitution
        // plus a deletion.
        assertEquals(1, WordErrorRateCalculator.compute("a b c", "a c").deletions)
    }
}
