package ru.galrira.echo.ui.theme

import androidx.compose.ui.graphics.Color

/** Цвета фона, чата и текста для схемы оформления. */
data class SchemeColors(
    val dark: Boolean,
    val surface: Color,
    val surfaceElevated: Color,
    val wallpaper: Color,
    val divider: Color,
    val textPrimary: Color,
    val textSecondary: Color,
    val bubble: Color,
    val bubbleIncoming: Color,
)
