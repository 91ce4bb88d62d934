package com.dortanex.android.ui

import androidx.compose.ui.graphics.Color

/** The fields that define an avatar's look: per-personality color + hair tokens. */
internal data class AvatarPalette(
    val background: Color,
    val skin: Color,
    val hair: Color,
    val style: Int,
    val glasses: Boolean = false,
)
