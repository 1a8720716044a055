package ru.galrira.echo.ui.theme

import androidx.compose.ui.graphics.Color

/** Семантические роли цветов темы. */
data class EchoColors(
    val dark: Boolean,
    val surfaceElevated: Color,
    val wallpaper: Color,
    val divider: Color,
    val textSecondary: Color,
    val bubble: Color,
    val bubbleIncoming: Color,
    val record: Color,
)
