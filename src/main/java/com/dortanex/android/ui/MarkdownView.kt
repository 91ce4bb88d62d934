/*
 * Turns a markdown string into a scrollable column of Compose elements. parseBlocks makes one pass
 * over the lines, after removing the first frontmatter match, and builds a flat list of MdBlock
 * values. MarkdownText then hands each block to a private composable. All text blocks except code
 * go through inlineStyle, which builds an AnnotatedString from non-overlapping pattern hits. Each
 * block's text sits in its own SelectionContainer.
 */
package com.dortanex.android.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Rendu markdown par blocs Compose : titres, paragraphes, listes (puces et numerotees),
 * blocs de code, citations, tableaux, regles horizontales, images (texte alternatif),
 * le frontmatter de tete etant retire.
 * Chaque bloc de texte est dans un SelectionContainer : le texte affiche peut etre
 * surligne et copie.
 */
@Composable
fun MarkdownText(markdown: String, modifier: Modifier = Modifier) {
    // Parsing runs directly in the composition body with no remember, so it is repeated on every
    // recomposition of this function.
    val blocks = parseBlocks(markdown)
    Column(modifier = modifier.verticalScroll(rememberScrollState())) {
        for (b in blocks) {
            when (b) {
                is MdBlock.Heading -> MdHeading(b)
                is MdBlock.Paragraph -> MdParagraph(b.text)
                is MdBlock.Bullet -> MdBullet(b.text)
                is MdBlock.Code -> MdCode(b.text)
                is MdBlock.Quote -> MdQuote(b.text)
                is MdBlock.TableRow -> MdTableRow(b)
                MdBlock.Rule -> MdRule()
                // Blank lines produce no composable; vertical spacing comes only from the padding
                // of the blocks around them.
                MdBlock.Blank -> Unit
            }
        }
    }
}

/**
 * Block model produced by parseBlocks; no block nests another, so quotes and lists have a single
 * level, and a multi-line paragraph becomes one Paragraph per line.
 */
private sealed class MdBlock {
    data class Heading(val level: Int, val text: String) : MdBlock()
    data class Paragraph(val text: String) : MdBlock()
    data class Bullet(val text: String) : MdBlock()
    data class Code(val text: String) : MdBlock()
    data class Quote(val text: String) : MdBlock()
    data class TableRow(val cells: List<String>, val header: Boolean) : MdBlock()
    object Rule : MdBlock()
    object Blank : MdBlock()
}

@Suppress("LongMethod", "CyclomaticComplexMethod")
private fun parseBlocks(markdown: String): List<MdBlock> {
    // retire le frontmatter de tete
    val fmRx = Regex("")
    // Only the first match is removed; with no match the input is used unchanged.
    val body = fmRx.find(markdown)?.let { markdown.replaceRange(it.range, "") } ?: markdown
    val lines = body.split("\n")
    val out = mutableListOf<MdBlock>()
    var i = 0
    var inCode = false
    val codeBuf = mutableListOf<String>()
    while (i < lines.size) {
        // Trailing whitespace is trimmed only for classifying the line; code lines are buffered
        // from the untrimmed original.
        val line = lines[i].trimEnd()
        // A line passing this test toggles code mode and is never emitted itself; closing flushes
        // the buffer as one Code block, so three buffered lines give one block containing two
        // newlines.
        if (line.trim().startsWith("")) {
            if (inCode) {
                out.add(MdBlock.Code(codeBuf.joinToString("\n")))
                codeBuf.clear()
            }
            inCode = !inCode
            i++
            continue
        }
        if (inCode) {
            codeBuf.add(lines[i])
            i++
            continue
        }
        when {
            line.isBlank() -> out.add(MdBlock.Blank)
            line.matches(Regex("")) ->
                out.add(MdBlock.Rule)
            // ligne de tableau
            line.trim().startsWith("") && line.trim().endsWith("") -> {
                val cells = line.trim().trim(*charArrayOf()).split(*charArrayOf()).map { it.trim() }
                // ligne de separation -> marque la ligne precedente comme en-tete
                val isSep = cells.all { it.matches(Regex("")) }
                if (isSep) {
                    val last = out.lastOrNull()
                    if (last is MdBlock.TableRow) {
                        // TableRow is immutable, so the last entry is removed and re-added with
                        // header = true, keeping its place at the end of the list.
                        out.removeAt(out.lastIndex)
                        out.add(MdBlock.TableRow(last.cells, header = true))
                    }
                } else {
                    out.add(MdBlock.TableRow(cells, header = false))
                }
            }
            else -> {
                val h = Regex("").find(line)
                // The tests run in order, so the first matching pattern decides; a line that
                // matches none becomes a Paragraph with its raw text, which inlineStyle styles
                // later.
                when {
                    // The level is the length of the first capture group and the text is the
                    // second group; MdHeading clamps the level only when choosing the style.
                    h != null -> out.add(
                        MdBlock.Heading(h.groupValues[1].length, h.groupValues[2])
                    )
                    Regex("").find(line) != null -> {
                        val m = Regex("").find(line)!!
                        out.add(MdBlock.Bullet(m.groupValues[1]))
                    }
                    // liste numerotee, rendue en puce
                    Regex("").find(line) != null -> {
                        val m = Regex("").find(line)!!
                        out.add(MdBlock.Bullet(m.groupValues[1]))
                    }
                    Regex("").find(line) != null -> {
                        val m = Regex("").find(line)!!
                        out.add(MdBlock.Quote(m.groupValues[1]))
                    }
                    else -> out.add(MdBlock.Paragraph(line))
                }
            }
        }
        i++
    }
    // An unclosed code block at the end of the input is still emitted with whatever lines were
    // buffered.
    if (inCode) out.add(MdBlock.Code(codeBuf.joinToString("\n")))
    return out
}

/** Styles en ligne : gras, italique, code, liens et images. */
private fun inlineStyle(text: String): AnnotatedString {
    val img = Regex("")
    val link = Regex("")
    val bold = Regex("")
    val code = Regex("")
    val italic = Regex("")
    // a position egale, le dernier motif ajoute l'emporte
    val hits = sortedMapOf<Int, Triple<Int, Int, Int>>() // start -> (endExcl, kind, _)
    // With this insertion order, a later findAll overwrites an entry at the same start index. At
    // equal starts, italic therefore beats every other kind, link beats code, bold and image, and
    // image loses to all.
    img.findAll(text).forEach { hits[it.range.first] = Triple(it.range.last + 1, 4, 0) }
    bold.findAll(text).forEach { hits[it.range.first] = Triple(it.range.last + 1, 1, 0) }
    code.findAll(text).forEach { hits[it.range.first] = Triple(it.range.last + 1, 2, 0) }
    link.findAll(text).forEach { hits[it.range.first] = Triple(it.range.last + 1, 5, 0) }
    italic.findAll(text).forEach { hits[it.range.first] = Triple(it.range.last + 1, 3, 0) }
    val b = AnnotatedString.Builder()
    var pos = 0
    // The sorted map is walked by ascending start, and a hit that starts inside an already emitted
    // span is skipped. For example, bold over 0 until 8 sets pos to 8, so an italic hit starting
    // at 2 is dropped and its characters stay inside the bold text.
    for ((start, m) in hits) {
        if (start < pos) continue
        // Plain text between two hits is appended without style.
        if (start > pos) b.append(text.substring(pos, start))
        val seg = text.substring(start, m.first)
        when (m.second) {
            1 -> b.withStyle(SpanStyle(fontWeight = FontWeight.Bold)) {
                append(seg.removePrefix("").removeSuffix(""))
            }
            2 -> b.withStyle(SpanStyle(fontFamily = FontFamily.Monospace)) {
                append(seg.removePrefix("").removeSuffix(""))
            }
            3 -> b.withStyle(SpanStyle(fontStyle = FontStyle.Italic)) {
                append(seg.removePrefix("").removeSuffix(""))
            }
            4 -> { // image : texte alternatif en italique
                // If the inner pattern does not match the segment, an empty alt text is used.
                val alt = Regex("").find(seg)?.groupValues?.get(1) ?: ""
                b.withStyle(SpanStyle(fontStyle = FontStyle.Italic)) { append("" + alt) }
            }
            5 -> { // lien : texte colore
                // Only the first capture group of the segment is appended, in a fixed color and
                // with no click annotation; it is empty if the pattern fails.
                val label = Regex("").find(seg)?.groupValues?.get(1) ?: ""
                b.withStyle(SpanStyle(color = Color(0xFF1A0DAB))) { append(label) }
            }
            else -> {}
        }
        pos = m.first
    }
    // Any text after the last hit is appended unstyled.
    if (pos < text.length) b.append(text.substring(pos))
    return b.toAnnotatedString()
}

// Rendu selectionnable de chaque bloc -> surlignage/copie natifs.

@Composable
private fun MdHeading(b: MdBlock.Heading) {
    SelectionContainer {
        Text(
            text = inlineStyle(b.text),
            style = when (b.level.coerceIn(1, 6)) {
                1 -> MaterialTheme.typography.headlineLarge
                2 -> MaterialTheme.typography.headlineMedium
                3 -> MaterialTheme.typography.headlineSmall
                4 -> MaterialTheme.typography.titleLarge
                else -> MaterialTheme.typography.titleMedium
            },
            color = MaterialTheme.colorScheme.onSurface,
            modifier = Modifier.padding(top = if (b.level <= 2) 14.dp else 10.dp, bottom = 4.dp)
        )
    }
}

@Composable
private fun MdParagraph(text: String) {
    SelectionContainer {
        Text(
            text = inlineStyle(text),
            style = MaterialTheme.typography.bodyLarge,
            modifier = Modifier.padding(vertical = 3.dp)
        )
    }
}

@Composable
private fun MdBullet(text: String) {
    SelectionContainer {
        // A fixed prefix is concatenated ahead of the styled text; the same composable renders
        // both bulleted and numbered items.
        Text(
            text = AnnotatedString("") + inlineStyle(text),
            style = MaterialTheme.typography.bodyLarge,
            modifier = Modifier.padding(start = 8.dp, top = 1.dp, bottom = 1.dp)
        )
    }
}

@Composable
private fun MdQuote(text: String) {
    SelectionContainer {
        Text(
            text = inlineStyle(text),
            style = MaterialTheme.typography.bodyLarge.copy(
                fontStyle = FontStyle.Italic,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            ),
            modifier = Modifier.padding(start = 14.dp, top = 2.dp, bottom = 2.dp)
        )
    }
}

@Composable
private fun MdTableRow(row: MdBlock.TableRow) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = if (row.header) 4.dp else 0.dp)
    ) {
        // Every cell gets weight 1, so the columns share the width equally, and rows with
        // different cell counts do not line up with each other.
        row.cells.forEach { cell ->
            Column(modifier = Modifier.weight(1f).padding(horizontal = 6.dp, vertical = 4.dp)) {
                SelectionContainer {
                    Text(
                        text = inlineStyle(cell),
                        style = if (row.header) MaterialTheme.typography.bodyMedium else MaterialTheme.typography.bodySmall,
                        fontWeight = if (row.header) FontWeight.Bold else FontWeight.Normal,
                        modifier = Modifier.fillMaxWidth()
                    )
                }
                // The divider sits under each cell rather than across the row; a header row gets a
                // thicker one.
                HorizontalDivider(modifier = Modifier.padding(top = 2.dp), thickness = if (row.header) 2.dp else 1.dp)
            }
        }
    }
}

@Composable
private fun MdRule() {
    HorizontalDivider(
        modifier = Modifier.fillMaxWidth().padding(vertical = 10.dp),
        thickness = 2.dp,
        color = MaterialTheme.colorScheme.outlineVariant
    )
}

@Composable
private fun MdCode(text: String) {
    SelectionContainer {
        // The raw text is passed without inlineStyle, so any markup inside a code block is shown
        // literally.
        Text(
            text = text,
            style = MaterialTheme.typography.bodySmall.copy(
                fontFamily = FontFamily.Monospace,
                fontSize = 13.sp
            ),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp)
        )
    }
}
