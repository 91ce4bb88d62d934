/*
 * Draws an open ring in the theme's primary color, stroked around the canvas center, with a small
 * filled triangle placed near the ring's gap.
 */
package com.dortanex.android.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp

@Composable
fun UpdateIcon(modifier: Modifier = Modifier) {
    val color = MaterialTheme.colorScheme.primary
    Canvas(modifier.size(22.dp)) {
        val s = size.minDimension
        // The stroke straddles the arc path, so its outer edge reaches 0.4s + 0.06s = 0.46s from
        // the center and stays inside the canvas.
        val w = s * 0.12f
        val arcSize = Size(s * 0.8f, s * 0.8f)
        // Compose measures angles from 3 o'clock, running clockwise, so drawing from 40° to 320°
        // leaves an 80° gap centered on the right.
        val topLeft = Offset((size.width - arcSize.width) / 2f, (size.height - arcSize.height) / 2f)
        // Open ring (280°), gap on the right.
        drawArc(
            color = color,
            startAngle = 40f,
            sweepAngle = 280f,
            useCenter = false,
            topLeft = topLeft,
            size = arcSize,
            style = Stroke(width = w),
        )
        // Small triangular arrowhead near the upper end of the gap.
        val cx = size.width * 0.86f
        val cy = size.height * 0.32f
        val head = s * 0.16f
        val path = Path().apply {
            // The apex is on top and the base is 2 × head wide; at 22dp, head is about 3.5dp. The
            // triangle's position uses fractions of width and height, not s.
            moveTo(cx, cy - head)
            lineTo(cx + head, cy)
            lineTo(cx - head, cy)
            close()
        }
        drawPath(path, color)
    }
}
