package com.dortanex.android.ui

import androidx.compose.ui.graphics.Color

/** The fields that define an avatar's look. */
internal data class AvatarPalette(
    val background: Color,
    val skin: Color,
    val hair: Color,
    val style: Int,
    val glasses: Boolean = false,
)
