/*
 * Holds the app's fixed color tables. Two private base schemes feed a map from each listed
 * AppScheme to its SchemeColors, and the variant entries come from copy() calls that replace only
 * some fields. Because no copy() sets dark, each variant keeps its base's flag: CLASSIC and ARCTIC
 * stay light, and DARK stays dark. A separate map pairs each Palette with a day and a night
 * accent. RecordRed is one color shared by all schemes. A map lookup for a key missing from either
 * map returns null.
 */
package ru.galrira.echo.ui.theme

import androidx.compose.ui.graphics.Color
import ru.galrira.echo.data.AppScheme
import ru.galrira.echo.data.Palette

/**
 * This is the base for DAY, CLASSIC and ARCTIC, so an edit here also reaches any field a variant
 * does not override. For example, changing surface, textPrimary or bubbleIncoming changes all
 * three schemes.
 */
private val DayScheme =
    SchemeColors(
        dark = false,
        surface = Color(0xFFFFFFFF),
        surfaceElevated = Color(0xFFF4F4F5),
        wallpaper = Color(0xFFE6EBEE),
        divider = Color(0xFFE6E6E8),
        textPrimary = Color(0xFF000000),
        textSecondary = Color(0xFF707579),
        bubble = Color(0xFFE1EFFB),
        bubbleIncoming = Color(0xFFFFFFFF),
    )

/**
 * This is the base for NIGHT and DARK. DARK overrides every field except dark and textPrimary, so
 * only those two fields carry over from here.
 */
private val NightScheme =
    SchemeColors(
        dark = true,
        surface = Color(0xFF17212B),
        surfaceElevated = Color(0xFF1D2A35),
        wallpaper = Color(0xFF0E1621),
        divider = Color(0xFF101921),
        textPrimary = Color(0xFFFFFFFF),
        textSecondary = Color(0xFF7D8B99),
        bubble = Color(0xFF2B5278),
        bubbleIncoming = Color(0xFF182533),
    )

/** Цвета схемы. CLASSIC, ARCTIC и DARK построены на основе DAY/NIGHT. */
val schemeColorsMap: Map<AppScheme, SchemeColors> =
    mapOf(
        AppScheme.DAY to DayScheme,
        AppScheme.CLASSIC to
            DayScheme.copy(
                wallpaper = Color(0xFFC9D8B9),
                bubble = Color(0xFFEFFDDE),
            ),
        AppScheme.ARCTIC to
            DayScheme.copy(
                surfaceElevated = Color(0xFFEDF1F5),
                wallpaper = Color(0xFFE3EAF1),
                divider = Color(0xFFE4E9EF),
                textSecondary = Color(0xFF7C8A99),
                bubble = Color(0xFFD2E6FB),
            ),
        AppScheme.NIGHT to NightScheme,
        AppScheme.DARK to
            NightScheme.copy(
                surface = Color(0xFF18181B),
                surfaceElevated = Color(0xFF222226),
                wallpaper = Color(0xFF0B0B0D),
                divider = Color(0xFF101012),
                textSecondary = Color(0xFF8A8A93),
                bubble = Color(0xFF2A4666),
                bubbleIncoming = Color(0xFF212124),
            ),
    )

/** Цвета палитры акцента. */
val paletteColors: Map<Palette, AccentColors> =
    mapOf(
        Palette.BLUE to AccentColors(Color(0xFF3390EC), Color(0xFF64B5EF)),
        Palette.PINK to AccentColors(Color(0xFFE0679B), Color(0xFFF3A0C2)),
        Palette.GREEN to AccentColors(Color(0xFF4CA64B), Color(0xFF7FCB86)),
        Palette.PURPLE to AccentColors(Color(0xFF8E68D8), Color(0xFFB79BEC)),
        Palette.ORANGE to AccentColors(Color(0xFFDD8A2B), Color(0xFFEDAE5F)),
        Palette.TEAL to AccentColors(Color(0xFF2C9CA1), Color(0xFF6BCBCF)),
    )

/** Фиксированный красный цвет записи. */
val RecordRed = Color(0xFFE5484D)
