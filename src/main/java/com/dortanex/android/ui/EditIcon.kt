/*
 * Draws a pencil glyph on a 22dp Canvas from six round-capped lines scaled by the canvas's shorter
 * side. It uses the ambient content color, so it takes the surrounding tint.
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
fun EditIcon(
    modifier: Modifier = Modifier,
) {
    // The color is read here because the Canvas draw lambda is not composable and cannot read
    // composition locals.
    val color = LocalContentColor.current
    Canvas(modifier = modifier.size(22.dp)) {
        val s = size.minDimension
        val stroke = s * 0.09f
        // Pencil body.
        drawLine(color, Offset(s * 0.30f, s * 0.58f), Offset(s * 0.64f, s * 0.24f), stroke, StrokeCap.Round)
        // This side is the first side shifted by (0.12, 0.12). The next line closes the top end
        // between them.
        drawLine(color, Offset(s * 0.42f, s * 0.70f), Offset(s * 0.76f, s * 0.36f), stroke, StrokeCap.Round)
        drawLine(color, Offset(s * 0.64f, s * 0.24f), Offset(s * 0.76f, s * 0.36f), stroke, StrokeCap.Round)
        // Tip.
        drawLine(color, Offset(s * 0.30f, s * 0.58f), Offset(s * 0.42f, s * 0.70f), stroke, StrokeCap.Round)
        // Both tip edges meet at the point (0.20, 0.80).
        drawLine(color, Offset(s * 0.30f, s * 0.58f), Offset(s * 0.20f, s * 0.80f), stroke, StrokeCap.Round)
        drawLine(color, Offset(s * 0.42f, s * 0.70f), Offset(s * 0.20f, s * 0.80f), stroke, StrokeCap.Round)
    }
}
