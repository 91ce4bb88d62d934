package com.dortanex.core

/**
 * Découpage en ligne du texte streamé par un LLM, par phrase.
 *
 * Ce n'est pas une coupe par mot : les mots ne sont que l'unité de taille
 * maximale d'un fragment trop long. Un fragment non terminé n'est transmis
 * que s'il atteint [maxChars] caractères, coupé à la dernière espace connue.
 *
 * Règles :
 * - un point ne termine une phrase que s'il est suivi d'une majuscule, d'un
 *   chiffre, d'un guillemet ou d'une parenthèse ouvrante, ou de la fin du texte ;
 * - pas de coupe sur un point après un chiffre ou après les abréviations fréquentes ;
 * - pas de coupe sur une virgule placée entre deux chiffres.
 */
class SentenceSplitter(
    private val maxChars: Int = DEFAULT_MAX_CHARS,
) {
    /**
     * Holds text that has been received but not yet emitted. Fragments are always taken from its
     * start.
     */
    private val pending = StringBuilder()

    fun push(token: String): List<SentenceFragment> {
        pending.append(token)
        return drain(force = false)
    }

    fun flush(): List<SentenceFragment> = drain(force = true)

    fun reset() {
        pending.setLength(0)
    }

    val hasPendingText: Boolean get() = pending.isNotBlank()

    private fun drain(force: Boolean): List<SentenceFragment> {
        val result = ArrayList<SentenceFragment>()
        while (pending.isNotBlank()) {
            // The length cap is checked before boundaries, so a run of text with no confirmed end
            // is cut at the last space within maxChars. With no space, it is cut exactly at
            // maxChars.
            if (pending.length >= maxChars) {
                val cut = forcedCut()
                if (cut > 0) {
                    result += take(cut, SentenceEndType.CUT)
                    continue
                }
            }

            // On flush, the remainder is emitted whole and typed by its last non-space character.
            // For example, "Bonjour." gives STRONG and "Bonjour" gives CUT.
            val boundary = sentenceEnd() ?: if (force) {
                val last = pending.trim().lastOrNull()
                pending.length to if (last != null && isTerminator(last)) endTypeOf(last) else SentenceEndType.CUT
            } else {
                null
            }
            if (boundary == null) break
            val fragment = take(boundary.first, boundary.second)
            // A blank fragment is dropped, but its text is still removed from the buffer.
            if (fragment.text.isNotBlank()) result += fragment
        }
        return result
    }

    private fun sentenceEnd(): Pair<Int, SentenceEndType>? {
        var cursor = 0
        while (cursor < pending.length) {
            val c = pending[cursor]
            if (!isTerminator(c)) {
                cursor++
                continue
            }

            var end = cursor + 1
            // A terminator must be followed by whitespace, so "3.5" is never split. If it ends the
            // buffer, the scan stops, because a later token may continue it.
            while (end < pending.length && pending[end] in CLOSING) end++
            if (end >= pending.length) return null
            if (!pending[end].isWhitespace()) {
                cursor = end
                continue
            }
            if (boundaryConfirmed(c, cursor)) return end to endTypeOf(c)
            cursor = end
        }
        return null
    }

    private fun endTypeOf(c: Char): SentenceEndType = when (c) {
        '.', '!', '?', '…' -> SentenceEndType.STRONG
        else -> SentenceEndType.SOFT
    }

    private fun boundaryConfirmed(terminator: Char, position: Int): Boolean {
        if (terminator == ',') {
            val before = pending.getOrNull(position - 1)
            val after = pending.getOrNull(position + 1)
            // A comma splits unless it has digits on both sides: "3,5" stays whole, but "3, 5"
            // splits.
            return before?.isDigit() != true || after?.isDigit() != true
        }
        if (terminator != '.') return true

        val before = position - 1
        if (before >= 0 && pending[before].isDigit()) return false

        val wordStart = (0 until position)
            .lastOrNull { !pending[it].isLetterOrDot() }
            ?.plus(1)
            ?: 0
        // The word keeps its inner dots, so "e.g." is looked up as "e.g".
        val word = pending.substring(wordStart, position).trimEnd('.').lowercase()
        if (word.isNotEmpty() && word in ABBREVIATIONS) return false

        // Closing marks after the period, such as ")" or a spaced "»", are passed over.
        val next = ((position + 1) until pending.length)
            .firstOrNull { !pending[it].isWhitespace() && (pending[it] !in CLOSING || pending[it] in OPENING) }
            ?.let { pending[it] }
        return next == null || next.isUpperCase() || next.isDigit() || next in OPENING
    }

    private fun forcedCut(): Int {
        val window = pending.substring(0, maxChars)
        val space = window.lastIndexOf(' ')
        // A space at index 0 is ignored, since a cut of zero would remove nothing.
        return if (space > 0) space else maxChars
    }

    private fun take(end: Int, type: SentenceEndType): SentenceFragment {
        val text = pending.substring(0, end).trim()
        pending.delete(0, end)
        return SentenceFragment(text, type)
    }

    companion object {
        const val DEFAULT_MAX_CHARS = 300
        private const val TERMINATORS = ".?!…:;,"
        private const val CLOSING = "\"'»)]{}"
        private const val OPENING = "\"«([{'"
        private val ABBREVIATIONS = setOf(
            "etc", "cf", "m", "mme", "mlle", "dr", "pr", "av", "jr", "sr", "st", "nb", "fig",
            "vol", "cit", "ref", "dept", "bd", "e.g", "i.e", "j.-c", "a.-j.c", "min", "max",
            "moy", "resp", "tel", "tél", "adr",
        )

        private fun isTerminator(c: Char) = c in TERMINATORS

        private fun Char.isLetterOrDot() = isLetter() || this == '.'
    }
}
