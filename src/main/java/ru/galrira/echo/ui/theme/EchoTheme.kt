/*
 * Gives composable code the current EchoColors read from LocalEchoColors.
 */
package ru.galrira.echo.ui.theme

import androidx.compose.runtime.Composable

/** Доступ из композиции: `EchoTheme.colors.record`. */
object EchoTheme {
    val colors: EchoColors
        @Composable get() = LocalEchoColors.current
}
