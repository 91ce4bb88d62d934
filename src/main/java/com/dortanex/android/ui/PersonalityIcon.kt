/*
 * Draws a 24 dp outline figure in the current content color: a stroked circle for the head above
 * the bottom half of a stroked ellipse for the shoulders. Every size is a fraction of the canvas's
 * shorter side.
 */
package com.dortanex.android.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.material3.LocalContentColor
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp

/** A personality glyph: a head above shoulders, drawn on a [Canvas]. */
@Composable
fun PersonalityIcon(modifier: Modifier = Modifier) {
    val c = LocalContentColor.current
    Canvas(modifier.size(24.dp)) {
        // For s = 100, the head spans y 22 to 54. The shoulder arc starts at y 65 at both ends and
        // dips to 82, which leaves a gap under the head.
        val s = size.minDimension
        val stroke = s * 0.09f
        // head
        drawCircle(
            color = c,
            radius = s * 0.16f,
            center = Offset(size.width / 2f, s * 0.38f),
            style = Stroke(stroke),
        )
        // shoulders: lower half of an ellipse
        drawArc(
            color = c,
            startAngle = 0f,
            sweepAngle = 180f,
            useCenter = false,
            topLeft = Offset(size.width / 2f - s * 0.26f, s * 0.48f),
            size = androidx.compose.ui.geometry.Size(s * 0.52f, s * 0.34f),
            style = Stroke(stroke, cap = StrokeCap.Round),
        )
    }
}
