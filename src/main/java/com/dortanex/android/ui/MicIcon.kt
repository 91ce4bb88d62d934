/*
 * Draws a microphone glyph on a 28 dp canvas whose shapes all scale with the canvas's shorter side
 * and share one tint, adding a diagonal slash only when muted.
 */
package com.dortanex.android.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp

private val ListeningGreen = Color(0xFF2E7D32)
private val MutedGrey = Color(0xFF9E9E9E)

/** A mic that is green while listening and struck through grey when muted. */
@Composable
fun MicIcon(listening: Boolean, modifier: Modifier = Modifier) {
    val tint = if (listening) ListeningGreen else MutedGrey
    Canvas(modifier = modifier.size(28.dp)) {
        // Coordinates are fractions of the shorter side s, centred horizontally on the width and
        // measured down from the top.
        val s = size.minDimension
        // At 28 dp this is about 2.4 dp.
        val stroke = s * 0.085f
        val cx = size.width / 2f

        val bodyW = s * 0.30f
        val bodyH = s * 0.44f
        // The body spans 0.12s to 0.56s; a corner radius of half its width rounds both ends fully.
        val bodyTop = s * 0.12f
        // Capsule body.
        drawRoundRect(
            color = tint,
            topLeft = Offset(cx - bodyW / 2f, bodyTop),
            size = Size(bodyW, bodyH),
            cornerRadius = CornerRadius(bodyW / 2f, bodyW / 2f),
        )
        // U-shaped pickup arc beneath the body.
        val arcR = s * 0.26f
        // The centre at 0.54s puts the arc's lowest point at 0.80s, where the stand begins.
        val arcCy = bodyTop + bodyH - s * 0.02f
        // Compose measures angles clockwise from three o'clock, so 0 to 180 degrees draws the
        // lower half.
        drawArc(
            color = tint,
            startAngle = 0f,
            sweepAngle = 180f,
            useCenter = false,
            topLeft = Offset(cx - arcR, arcCy - arcR),
            size = Size(arcR * 2f, arcR * 2f),
            style = Stroke(width = stroke),
        )
        // Stand + base.
        drawLine(tint, Offset(cx, arcCy + arcR), Offset(cx, s * 0.88f), stroke)
        drawLine(
            tint,
            Offset(cx - s * 0.16f, s * 0.88f),
            Offset(cx + s * 0.16f, s * 0.88f),
            stroke,
        )
        // Slash when muted.
        if (!listening) {
            // Drawn last so it crosses the body, and thicker so it stands out against the same
            // grey.
            drawLine(
                color = MutedGrey,
                start = Offset(cx - s * 0.34f, s * 0.14f),
                end = Offset(cx + s * 0.34f, s * 0.86f),
                strokeWidth = stroke * 1.3f,
            )
        }
    }
}
