/*
 * Draws a 22 dp eye outline in the current content color: an almond made of two mirrored quadratic
 * curves, with a stroked circle for the pupil, all sized from the shorter side.
 */
package com.dortanex.android.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.material3.LocalContentColor
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp

/** An eye/preview glyph, drawn on a [Canvas]. */
@Composable
fun PreviewIcon(modifier: Modifier = Modifier) {
    val c = LocalContentColor.current
    Canvas(modifier.size(22.dp)) {
        val s = size.minDimension
        val stroke = s * 0.09f
        val eye = Path().apply {
            moveTo(s * 0.1f, s * 0.5f)
            // A quadratic's midpoint lies halfway to its control point, so with s = 100 the upper
            // lid peaks at y 33 and the lower at y 67.
            quadraticBezierTo(s * 0.5f, s * 0.16f, s * 0.9f, s * 0.5f)
            quadraticBezierTo(s * 0.5f, s * 0.84f, s * 0.1f, s * 0.5f)
            close()
        }
        drawPath(eye, c, style = Stroke(stroke))
        // The pupil spans y 36 to 64, so it sits inside the lids.
        drawCircle(c, radius = s * 0.14f, center = Offset(s * 0.5f, s * 0.5f), style = Stroke(stroke))
    }
}
