package ru.galrira.echo.ui.theme

import androidx.compose.ui.graphics.Color

/** Акцентный цвет палитры для дневной и ночной схемы. */
data class AccentColors(val day: Color, val night: Color)
