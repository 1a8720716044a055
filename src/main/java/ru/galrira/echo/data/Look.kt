/*
 * Defines named presets that bundle a scheme, an accent palette, a bubble style and a wallpaper
 * number. A caller can test whether its current combination of those four settings equals a
 * preset.
 */
package ru.galrira.echo.data

/**
 * A preset for the app look: a combination of scheme, accent palette, bubble style and wallpaper.
 */
enum class Look(
    val scheme: AppScheme,
    val palette: Palette,
    val bubbles: BubbleStyle,
    val wallpaper: Int,
) {
    SYSTEM(AppScheme.SYSTEM, Palette.BLUE, BubbleStyle.NONE, 14),
    CLASSIC(AppScheme.CLASSIC, Palette.GREEN, BubbleStyle.NONE, 0),
    DAY(AppScheme.DAY, Palette.BLUE, BubbleStyle.SKY, 9),
    LILAC(AppScheme.DAY, Palette.PURPLE, BubbleStyle.VIOLET, 10),
    SUNSET(AppScheme.DAY, Palette.PINK, BubbleStyle.SUNSET, 1),
    LAGOON(AppScheme.ARCTIC, Palette.TEAL, BubbleStyle.LAGOON, 4),
    PEACH(AppScheme.DAY, Palette.ORANGE, BubbleStyle.PEACH, 3),
    NIGHT(AppScheme.NIGHT, Palette.BLUE, BubbleStyle.SKY, 12),
    DARK(AppScheme.DARK, Palette.PURPLE, BubbleStyle.VIOLET, 10),
    NEON(AppScheme.DARK, Palette.PINK, BubbleStyle.SUNSET, 8),
    FOREST(AppScheme.NIGHT, Palette.GREEN, BubbleStyle.LIME, 2);

    /**
     * True only when all four values are equal, so changing one setting alone makes the
     * combination match no preset. For example, LILAC and DARK differ only in scheme.
     */
    fun matches(scheme: AppScheme, palette: Palette, bubbles: BubbleStyle, wallpaper: Int) =
        scheme == this.scheme && palette == this.palette && bubbles == this.bubbles && wallpaper == this.wallpaper
}
