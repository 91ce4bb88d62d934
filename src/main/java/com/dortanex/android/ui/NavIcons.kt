/*
 * Draws small single-colour icons on a Compose Canvas and scales all geometry from the shorter
 * side of the draw area, so the shapes keep their proportions at any size. Each icon reads the
 * ambient content colour, except StatusDot, which takes a colour parameter defaulting to it. Each
 * icon caches its draw lambda with remember keyed on the values it captures. Each icon appends a
 * fixed size to the caller's modifier: 24dp for icons and 14dp for the dot.
 */
package com.dortanex.android.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.material3.LocalContentColor
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Fill
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp

@Composable
fun MenuIcon(modifier: Modifier = Modifier) {
    val color = LocalContentColor.current
    // Keying on color rebuilds the lambda when the content colour changes; without the key the
    // icon would keep drawing its first colour.
    val onDraw = remember(color) {
        { drawScope: DrawScope ->
            val s = drawScope.size.minDimension
            // Stroke width scales with the icon, so if s is 48px the bars are about 5.3px wide.
            val w = s * 0.11f
            // Three bars sit at a quarter, half and three quarters of the height, each running
            // from 20% to 80% of the width.
            for (y in listOf(s * 0.25f, s * 0.5f, s * 0.75f)) {
                drawScope.drawLine(color, Offset(s * 0.2f, y), Offset(s * 0.8f, y), strokeWidth = w, cap = StrokeCap.Round)
            }
        }
    }
    Canvas(modifier = modifier.size(24.dp), onDraw = onDraw)
}

@Composable
fun FolderIcon(modifier: Modifier = Modifier) {
    val color = LocalContentColor.current
    val onDraw = remember(color) {
        { drawScope: DrawScope ->
            val s = drawScope.size.minDimension
            val w = s * 0.09f
            // The tab line at y 0.32s lies inside the body, whose top edge is at 0.28s.
            val tabTop = Offset(s * 0.22f, s * 0.32f)
            drawScope.drawLine(color, tabTop, Offset(s * 0.46f, s * 0.32f), strokeWidth = w, cap = StrokeCap.Round)
            // The body spans x 0.18s to 0.82s and y 0.28s to 0.78s.
            drawScope.drawRoundRect(
                color = color,
                topLeft = Offset(s * 0.18f, s * 0.28f),
                size = Size(s * 0.64f, s * 0.5f),
                cornerRadius = CornerRadius(s * 0.12f, s * 0.12f),
                style = Stroke(width = w)
            )
        }
    }
    Canvas(modifier = modifier.size(24.dp), onDraw = onDraw)
}

@Composable
fun ClockIcon(modifier: Modifier = Modifier) {
    val color = LocalContentColor.current
    val onDraw = remember(color) {
        { drawScope: DrawScope ->
            val s = drawScope.size.minDimension
            val w = s * 0.09f
            val c = Offset(s * 0.5f, s * 0.5f)
            // The ring's top is at y 0.18s, since the radius is 0.32s around the centre.
            drawScope.drawCircle(color, radius = s * 0.32f, center = c, style = Stroke(width = w))
            // One hand runs 0.18s straight up, and the other runs down and right to (0.64s,
            // 0.56s).
            drawScope.drawLine(color, c, Offset(s * 0.5f, s * 0.32f), strokeWidth = w, cap = StrokeCap.Round)
            drawScope.drawLine(color, c, Offset(s * 0.64f, s * 0.56f), strokeWidth = w, cap = StrokeCap.Round)
        }
    }
    Canvas(modifier = modifier.size(24.dp), onDraw = onDraw)
}

@Composable
fun SlidersIcon(modifier: Modifier = Modifier) {
    val color = LocalContentColor.current
    val onDraw = remember(color) {
        { drawScope: DrawScope ->
            val s = drawScope.size.minDimension
            val w = s * 0.09f
            val rows = listOf(
                Triple(0.28f, 0.52f, 0.62f), // y fraction, knob x fraction, end fraction (unused)
                Triple(0.50f, 0.30f, 0.72f),
                Triple(0.72f, 0.40f, 0.66f),
            )
            // Each row draws a full-width track from 0.18s to 0.82s, with a filled knob on the
            // track at the row's knob fraction.
            for ((y, knob, end) in rows) {
                drawScope.drawLine(
                    color,
                    Offset(s * 0.18f, s * y),
                    Offset(s * 0.82f, s * y),
                    strokeWidth = w,
                    cap = StrokeCap.Round
                )
                // The knob radius is 1.1 times the stroke width, so if s is 48px it is about
                // 4.75px.
                drawScope.drawCircle(
                    color,
                    radius = w * 1.1f,
                    center = Offset(s * knob, s * y),
                    style = Fill
                )
            }
        }
    }
    Canvas(modifier = modifier.size(24.dp), onDraw = onDraw)
}

@Composable
fun StatusDot(modifier: Modifier = Modifier, color: Color = LocalContentColor.current, filled: Boolean = true) {
    // Both filled and color are captured, so both key the cache.
    val onDraw = remember(filled, color) {
        { drawScope: DrawScope ->
            val s = drawScope.size.minDimension
            val w = s * 0.18f
            if (filled) {
                drawScope.drawCircle(color, radius = s * 0.32f, center = Offset(s / 2f, s / 2f))
            } else {
                // The outline uses a smaller radius because the stroke is centred on the path, so
                // its outer edge reaches 0.28s + 0.09s = 0.37s.
                drawScope.drawCircle(color, radius = s * 0.28f, center = Offset(s / 2f, s / 2f), style = Stroke(width = w))
            }
        }
    }
    Canvas(modifier = modifier.size(14.dp), onDraw = onDraw)
}
