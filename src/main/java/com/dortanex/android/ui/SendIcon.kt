/*
 * Draws an upward arrow in the surrounding content color on a 24dp canvas: one vertical shaft and
 * two slanted strokes that meet at its tip.
 */
package com.dortanex.android.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.material3.LocalContentColor
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.unit.dp

@Composable
fun SendIcon(modifier: Modifier = Modifier) {
    // The color is read during composition, not inside the draw lambda, so the arrow follows
    // whatever content color its container provides.
    val color = LocalContentColor.current
    Canvas(modifier.size(24.dp)) {
        val s = size.minDimension
        val cx = size.width / 2f
        // Every length scales from the smaller side, so at 24dp each stroke is 0.09 × 24 ≈ 2.16dp
        // wide.
        val w = s * 0.09f
        // Shaft
        drawLine(color, Offset(cx, s * 0.82f), Offset(cx, s * 0.18f), w, StrokeCap.Round)
        // Arrowhead
        drawLine(color, Offset(cx - s * 0.24f, s * 0.42f), Offset(cx, s * 0.18f), w, StrokeCap.Round)
        drawLine(color, Offset(cx + s * 0.24f, s * 0.42f), Offset(cx, s * 0.18f), w, StrokeCap.Round)
    }
}
