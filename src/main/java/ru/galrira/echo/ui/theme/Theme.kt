/*
 * Builds the app's Compose theme from a chosen scheme, palette and bubble style. EchoTheme looks
 * up the scheme's and palette's colours, maps them onto a Material3 light or dark colour scheme,
 * and publishes extra colours and an optional bubble gradient through composition locals for
 * descendants to read. bubbleBrush turns that gradient into a fill, and resolve turns SYSTEM into
 * DAY or NIGHT.
 */
package ru.galrira.echo.ui.theme

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import ru.galrira.echo.data.AppScheme
import ru.galrira.echo.data.BubbleStyle
import ru.galrira.echo.data.Palette

/**
 * Reading this outside an EchoTheme throws at once rather than silently giving default colours;
 * being static, a new value recomposes the whole subtree below the provider.
 */
internal val LocalEchoColors = staticCompositionLocalOf<EchoColors> {
    error("EchoColors requested outside of EchoTheme")
}

/** Start/end colours of the bubble gradient, or null when bubbles are drawn flat. */
val LocalBubbleGradient: ProvidableCompositionLocal<Pair<Color, Color>?> =
    staticCompositionLocalOf { null }

/** Gradient endpoints for [style] in the light or dark variant; null for [BubbleStyle.NONE]. */
fun bubbleGradient(style: BubbleStyle, dark: Boolean): Pair<Color, Color>? {
    if (style == BubbleStyle.NONE) return null
    return if (dark) {
        Color(style.darkStart) to Color(style.darkEnd)
    } else {
        Color(style.lightStart) to Color(style.lightEnd)
    }
}

/** Linear gradient brush for [gradient], or a solid [fallback] when there is none. */
fun bubbleBrush(gradient: Pair<Color, Color>?, fallback: Color): Brush =
    if (gradient != null) {
        // With no start or end offsets, the gradient runs from the top-left to the bottom-right of
        // the area it fills.
        Brush.linearGradient(listOf(gradient.first, gradient.second))
    } else {
        SolidColor(fallback)
    }

/** Resolve [AppScheme.SYSTEM] against the platform's dark-mode flag. */
fun AppScheme.resolve(systemDark: Boolean): AppScheme = when (this) {
    AppScheme.SYSTEM -> if (systemDark) AppScheme.NIGHT else AppScheme.DAY
    else -> this
}

/**
 * Wrap content in the Echo theme: a Material3 colour scheme seeded from the
 * selected palette + scheme, plus the unified [LocalEchoColors] carrier and
 * the bubble gradient in [LocalBubbleGradient].
 */
@Composable
fun EchoTheme(
    scheme: AppScheme,
    palette: Palette,
    bubbles: BubbleStyle = BubbleStyle.NONE,
    content: @Composable () -> Unit,
) {
    // Map.getValue throws NoSuchElementException when a key has no entry, so an unlisted scheme or
    // palette fails here instead of falling back.
    val sc = schemeColorsMap.getValue(scheme)
    val pc = paletteColors.getValue(palette)
    // The scheme's dark flag picks the accent, e.g. a dark scheme uses the palette's night colour
    // for primary and secondary.
    val accent = if (sc.dark) pc.night else pc.day

    // Both branches set the same roles; the choice only changes the base defaults for roles left
    // unset, such as tertiary and error.
    val colorScheme: ColorScheme = if (sc.dark) {
        darkColorScheme(
            primary = accent,
            onPrimary = Color.White,
            secondary = accent,
            background = sc.surface,
            onBackground = sc.textPrimary,
            surface = sc.surface,
            onSurface = sc.textPrimary,
            surfaceVariant = sc.surfaceElevated,
            onSurfaceVariant = sc.textSecondary,
            outline = sc.textSecondary,
            outlineVariant = sc.divider,
            surfaceContainer = sc.surfaceElevated,
            surfaceContainerHigh = sc.surfaceElevated,
            surfaceContainerHighest = sc.surfaceElevated,
        )
    } else {
        lightColorScheme(
            primary = accent,
            onPrimary = Color.White,
            secondary = accent,
            background = sc.surface,
            onBackground = sc.textPrimary,
            surface = sc.surface,
            onSurface = sc.textPrimary,
            surfaceVariant = sc.surfaceElevated,
            onSurfaceVariant = sc.textSecondary,
            outline = sc.textSecondary,
            outlineVariant = sc.divider,
            surfaceContainer = sc.surfaceElevated,
            surfaceContainerHigh = sc.surfaceElevated,
            surfaceContainerHighest = sc.surfaceElevated,
        )
    }

    // These carry colours Material3 has no role for, such as wallpaper and the two bubble fills,
    // alongside the fixed record colour.
    val echoColors = EchoColors(
        dark = sc.dark,
        surfaceElevated = sc.surfaceElevated,
        wallpaper = sc.wallpaper,
        divider = sc.divider,
        textSecondary = sc.textSecondary,
        bubble = sc.bubble,
        bubbleIncoming = sc.bubbleIncoming,
        record = RecordRed,
    )

    // The same dark flag drives the gradient, so its light or dark variant always matches the
    // colour scheme.
    CompositionLocalProvider(
        LocalEchoColors provides echoColors,
        LocalBubbleGradient provides bubbleGradient(bubbles, sc.dark),
    ) {
        MaterialTheme(colorScheme = colorScheme, content = content)
    }
}
