/*
 * Draws a red rounded square centered on a 26dp canvas, sized from the canvas's smaller side.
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
import androidx.compose.ui.unit.dp

/**
 * The color is fixed, so this icon ignores the theme and the content color.
 */
private val StopRed = Color(0xFFC62828)

@Composable
fun StopIcon(modifier: Modifier = Modifier) {
    Canvas(modifier.size(26.dp)) {
        val s = size.minDimension
        // At 26dp each side is about 16.1dp and the corners are about 3.6dp; splitting the
        // leftover space keeps the square centered on both axes.
        val side = s * 0.62f
        val topLeft = Offset((size.width - side) / 2f, (size.height - side) / 2f)
        drawRoundRect(
            color = StopRed,
            topLeft = topLeft,
            size = Size(side, side),
            cornerRadius = CornerRadius(s * 0.14f),
        )
    }
}
