/*
 * Normalizes both texts into word lists, then aligns them with a word-level edit-distance table to
 * count substitutions, deletions and insertions. Next to the cost table dist, the tables sub, del
 * and ins carry the counts of the move chosen at each cell, so their last cells describe one
 * minimal alignment.
 */
package com.dortanex.core

import java.text.Normalizer
import java.util.Locale

/**
 * Calcule le taux d'erreur (WER) d'une transcription par rapport à une phrase de référence
 * (comparaison au niveau des mots).
 */
object WordErrorRateCalculator {

    /**
     * Each of these characters becomes a space, so apostrophes and hyphens split words: "L'homme
     * peut-être" gives l, homme, peut, etre.
     */
    private val punctuation = charArrayOf('.', ',', '!', '?', ';', ':', '"', '\'', '(', ')', '[', ']', '-', '…', '«', '»')

    /** Minuscules, sans ponctuation, sans accents, mots séparés par un espace. */
    fun normalize(text: String): List<String> {
        val cleaned = buildString {
            for (c in text.lowercase(Locale.FRENCH).let(::stripAccents)) {
                append(if (c in punctuation) ' ' else c)
            }
        }
        // Runs of separators leave empty pieces, which the filter drops; an empty or
        // punctuation-only text gives an empty list.
        return cleaned.split(' ', '\t', '\n').filter { it.isNotBlank() }
    }

    private fun stripAccents(text: String): String {
        val decomposed = Normalizer.normalize(text, Normalizer.Form.NFD)
        return buildString {
            // NFD splits an accented letter into its base letter and a combining mark, so dropping
            // the marks keeps only the base: É, once lowercased, ends as e.
            for (c in decomposed) if (Character.getType(c) != Character.NON_SPACING_MARK.toInt()) append(c)
        }
    }

    fun compute(reference: String, hypothesis: String): WordErrorRate {
        val ref = normalize(reference)
        val hyp = normalize(hypothesis)

        val n = ref.size
        val m = hyp.size
        val dist = Array(n + 1) { IntArray(m + 1) }
        val sub = Array(n + 1) { IntArray(m + 1) }
        val del = Array(n + 1) { IntArray(m + 1) }
        val ins = Array(n + 1) { IntArray(m + 1) }
        // First column and row: i reference words against nothing cost i deletions, j hypothesis
        // words against nothing cost j insertions.
        for (i in 1..n) { dist[i][0] = i; del[i][0] = i }
        for (j in 1..m) { dist[0][j] = j; ins[0][j] = j }

        for (i in 1..n) {
            for (j in 1..m) {
                val cost = if (ref[i - 1] == hyp[j - 1]) 0 else 1
                val diag = dist[i - 1][j - 1] + cost
                val up = dist[i - 1][j] + 1 // suppression (mot de la réf. absent)
                val left = dist[i][j - 1] + 1 // insertion (mot en trop)
                val best = minOf(diag, up, left)
                dist[i][j] = best
                // On ties the diagonal wins, then deletion; with cost 0 the diagonal adds no
                // substitution. Example: "le chat dort" against "le chien dort" ends with one
                // substitution, no deletion and no insertion.
                when (best) {
                    diag -> { sub[i][j] = sub[i - 1][j - 1] + cost; del[i][j] = del[i - 1][j - 1]; ins[i][j] = ins[i - 1][j - 1] }
                    up -> { sub[i][j] = sub[i - 1][j]; del[i][j] = del[i - 1][j] + 1; ins[i][j] = ins[i - 1][j] }
                    else -> { sub[i][j] = sub[i][j - 1]; del[i][j] = del[i][j - 1]; ins[i][j] = ins[i][j - 1] + 1 }
                }
            }
        }

        return WordErrorRate(
            reference = reference,
            hypothesis = hypothesis,
            substitutions = sub[n][m],
            deletions = del[n][m],
            insertions = ins[n][m],
            referenceWordCount = n,
        )
    }
}
