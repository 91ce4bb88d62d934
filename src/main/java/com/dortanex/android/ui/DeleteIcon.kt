/*
 * Draws a trash-can glyph on a 22dp Canvas in a fixed red, ignoring the surrounding content color.
 * It builds the lid, handle and ribs from round-capped lines, and the body from one outlined
 * rounded rectangle. Every coordinate is a fraction of the shorter side, so the shape scales with
 * the canvas.
 */
package com.dortanex.android.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp

/*
 * The delete glyph — a drawn trash can.
 */

/** Fixed destructive-red accent, used instead of the surrounding content color. */
private val DeleteRed = Color(0xFFC62828)

@Composable
fun DeleteIcon(
    modifier: Modifier = Modifier,
) {
    Canvas(modifier = modifier.size(22.dp)) {
        // On a non-square canvas the glyph occupies the top-left s-by-s square.
        val s = size.minDimension
        // The stroke is 8.5% of the side: a 100px canvas gives an 8.5px stroke.
        val stroke = s * 0.085f

        // Lid.
        drawLine(DeleteRed, Offset(s * 0.16f, s * 0.28f), Offset(s * 0.84f, s * 0.28f), stroke, StrokeCap.Round)
        // Handle on top of the lid.
        drawLine(DeleteRed, Offset(s * 0.38f, s * 0.28f), Offset(s * 0.38f, s * 0.18f), stroke, StrokeCap.Round)
        // The handle's uprights rise from the lid line at 0.28 to 0.18 at x 0.38 and 0.62. The
        // next line joins their tops.
        drawLine(DeleteRed, Offset(s * 0.62f, s * 0.28f), Offset(s * 0.62f, s * 0.18f), stroke, StrokeCap.Round)
        drawLine(DeleteRed, Offset(s * 0.38f, s * 0.18f), Offset(s * 0.62f, s * 0.18f), stroke, StrokeCap.Round)

        // Can body.
        drawRoundRect(
            color = DeleteRed,
            topLeft = Offset(s * 0.22f, s * 0.34f),
            size = androidx.compose.ui.geometry.Size(s * 0.56f, s * 0.50f),
            cornerRadius = CornerRadius(s * 0.08f),
            style = Stroke(width = stroke),
        )

        // Inner ribs.
        drawLine(DeleteRed, Offset(s * 0.40f, s * 0.46f), Offset(s * 0.40f, s * 0.70f), stroke, StrokeCap.Round)
        // The ribs run from 0.46 to 0.70, inside the body, which spans x 0.22–0.78 and y
        // 0.34–0.84.
        drawLine(DeleteRed, Offset(s * 0.60f, s * 0.46f), Offset(s * 0.60f, s * 0.70f), stroke, StrokeCap.Round)
    }
}
