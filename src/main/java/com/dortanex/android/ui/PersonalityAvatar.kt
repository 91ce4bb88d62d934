package com.dortanex.android.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.dortanex.core.Personality

/**
 * Generative (vector) avatars for the conversation partners — one distinct illustrated
 * portrait per personality.
 *
 * No image assets: each portrait is procedural Compose canvas geometry — a circular badge
 * with a background hue and a head (skin tone + hair shape) drawn from a per-personality
 * token set. The drawing occupies the central 74% of the badge. Adding a personality only
 * needs a new token entry in [paletteFor].
 */

/**
 * Unknown ids fall back to the same tokens as "milo", so every personality gets a portrait. Styles
 * 0 and 6 match no extra branch below and get only the hair cap.
 */
private fun paletteFor(id: String): AvatarPalette = when (id) {
    "leo" -> AvatarPalette(Color(0xFFFFF8E1), Color(0xFFE9B98C), Color(0xFF6D4C41), 4)
    "alex" -> AvatarPalette(Color(0xFFE0F2F1), Color(0xFFD9A578), Color(0xFF212121), 6)
    "alma" -> AvatarPalette(Color(0xFFE8F5E9), Color(0xFFF3CFAD), Color(0xFF8D6E63), 2)
    "iris" -> AvatarPalette(Color(0xFFFCE4EC), Color(0xFFF0C4A0), Color(0xFF4E342E), 3)
    "milo" -> AvatarPalette(Color(0xFFE3F2FD), Color(0xFFF1C9A5), Color(0xFF5D4037), 0)
    "nora" -> AvatarPalette(Color(0xFFEDE7F6), Color(0xFFE8B98F), Color(0xFF3E2723), 1, glasses = true)
    "rosa" -> AvatarPalette(Color(0xFFFCE4EC), Color(0xFFF2C9A5), Color(0xFFECEFF1), 1)
    "sacha" -> AvatarPalette(Color(0xFFECEFF1), Color(0xFFE0AE82), Color(0xFF37474F), 5, glasses = true)
    // Style 7: long hair behind the head plus a coiled puff on top.
    "camille" -> AvatarPalette(Color(0xFFF3E5F5), Color(0xFFF2C8A2), Color(0xFF795548), 7)
    else -> AvatarPalette(Color(0xFFE3F2FD), Color(0xFFF1C9A5), Color(0xFF5D4037), 0)
}

/** Circular portrait for a personality: tinted badge + vector head, no network/assets. */
@Composable
fun PersonalityAvatar(
    personality: Personality,
    modifier: Modifier = Modifier,
    size: Dp = 36.dp,
    selected: Boolean = false,
) {
    val palette = paletteFor(personality.id)
    // Selected ring uses the brand primary; otherwise a subtle outline.
    val ringColor = if (selected) {
        MaterialTheme.colorScheme.primary
    } else {
        MaterialTheme.colorScheme.outlineVariant
    }
    // Only the stroke changes with selection; the badge keeps the same size either way.
    val ringWidth = if (selected) 2.dp else 1.dp

    Box(
        modifier = modifier
            .size(size)
            .clip(CircleShape)
            .background(palette.background)
            .border(ringWidth, ringColor, CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        // The drawing spans 74% of the badge. At the default 36.dp that is about 26.6.dp.
        Canvas(modifier = Modifier.fillMaxSize(0.74f)) {
            // Vertical positions are measured from the top in units of s, while cx uses the full
            // width. On a non-square canvas the head stays horizontally centred but sits near the
            // top.
            val s = this.size.minDimension
            val cx = this.size.width / 2f
            // Geometry is expressed as fractions of the smaller canvas dimension.
            val faceR = s * 0.30f
            // For s = 100, faceR = 30 and cy = 52, so the face spans y 22..82 and ends above the
            // bottom edge.
            val cy = s * 0.52f
            val hairStroke = s * 0.045f

            // Long hair behind the head (Alma / Iris / Camille).
            if (palette.style in 2..3 || palette.style == 7) {
                // This is drawn before the face so the face covers its middle. Being larger
                // (radius 33.6) and lowered by 0.06s, it shows only at the sides and below the
                // chin.
                drawCircle(
                    color = palette.hair,
                    radius = faceR * 1.12f,
                    center = Offset(cx, cy + s * 0.06f),
                )
            }
            // Camille's coiled puff on top of the head.
            if (palette.style == 7) {
                // The puff spans y 9..35 for s = 100. The face and cap drawn later hide its lower
                // half, so it reads as sitting on top.
                drawCircle(
                    color = palette.hair,
                    radius = s * 0.13f,
                    center = Offset(cx, s * 0.22f),
                )
            }
            // Leo's short tuft.
            if (palette.style == 4) {
                drawCircle(
                    color = palette.hair,
                    radius = faceR * 0.35f,
                    center = Offset(cx, s * 0.18f),
                )
            }

            // Head / face.
            drawCircle(color = palette.skin, radius = faceR, center = Offset(cx, cy))

            // Hair cap over (and a touch above) the top of the head.
            drawArc(
                color = palette.hair,
                startAngle = 180f,
                sweepAngle = 180f,
                useCenter = true,
                topLeft = Offset(cx - faceR, cy - faceR * 1.02f),
                size = Size(faceR * 2f, faceR * 1.55f),
            )

            // Hair outline around the head (Nora / Rosa / Sacha).
            if (palette.style == 1 || palette.style == 5) {
                // Sweeping 240° clockwise from 150° ends at 30°. That leaves a 120° gap at the
                // bottom, since y grows downward, so the outline frames the head but not the chin.
                drawArc(
                    color = palette.hair,
                    startAngle = 150f,
                    sweepAngle = 240f,
                    useCenter = false,
                    topLeft = Offset(cx - faceR, cy - faceR),
                    size = Size(faceR * 2f, faceR * 2f),
                    style = Stroke(width = hairStroke * 1.2f, cap = StrokeCap.Round),
                )
            }

            // Eyes.
            val eyeY = cy - s * 0.02f
            val eyeDx = faceR * 0.42f
            drawCircle(Color(0xFF2E2E2E), s * 0.028f, Offset(cx - eyeDx, eyeY))
            drawCircle(Color(0xFF2E2E2E), s * 0.028f, Offset(cx + eyeDx, eyeY))

            // Glasses (Nora / Sacha).
            if (palette.glasses) {
                // Lenses are centred on the eyes and stroked, not filled, so the eyes drawn above
                // stay visible. The bridge joins the inner lens edges and is 0.2·faceR long.
                val lensR = faceR * 0.32f
                val lensColor = Color(0xFF455A64)
                drawCircle(lensColor, lensR, Offset(cx - eyeDx, eyeY), style = Stroke(hairStroke * 0.8f))
                drawCircle(lensColor, lensR, Offset(cx + eyeDx, eyeY), style = Stroke(hairStroke * 0.8f))
                drawLine(
                    lensColor,
                    Offset(cx - eyeDx + lensR, eyeY),
                    Offset(cx + eyeDx - lensR, eyeY),
                    hairStroke * 0.8f,
                )
            }

            // Mouth — small friendly curve.
            drawArc(
                color = Color(0xFF8D4E3C),
                startAngle = 20f,
                sweepAngle = 140f,
                useCenter = false,
                topLeft = Offset(cx - 0.42f * faceR, cy + 0.18f * faceR),
                size = Size(0.84f * faceR, faceR * 0.52f),
                style = Stroke(width = hairStroke, cap = StrokeCap.Round),
            )
        }
    }
}
