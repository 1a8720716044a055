package ru.galrira.echo.ui.wallpaper

import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Shader

import androidx.core.graphics.PathParser

import kotlin.math.floor
import kotlin.math.max
import kotlin.math.sqrt

/**
 * Each wallpaper is a four-colour mesh gradient rendered into a small bitmap and scaled
 * up through a shader, with a faint overlay of outline glyphs from its icon pattern.
 * [render] and [draw] share the same drawing routine.
 */
object Wallpapers {

    /** Background colour under the gradient in dark mode. */
    private const val DARK_BASE = 0xFF0F1014.toInt()

    val PATTERNS: List<WallpaperPattern> = listOf(
        WallpaperPattern("space", WallpaperIcons.SPACE),
        WallpaperPattern("food", WallpaperIcons.FOOD),
        WallpaperPattern("nature", WallpaperIcons.NATURE),
        WallpaperPattern("games", WallpaperIcons.GAMES),
        WallpaperPattern("music", WallpaperIcons.MUSIC),
        WallpaperPattern("sea", WallpaperIcons.SEA),
        WallpaperPattern("party", WallpaperIcons.PARTY),
        WallpaperPattern("travel", WallpaperIcons.TRAVEL),
        WallpaperPattern("pets", WallpaperIcons.PETS),
        WallpaperPattern("weather", WallpaperIcons.WEATHER),
        WallpaperPattern("shapes", WallpaperIcons.SHAPES),
        WallpaperPattern("study", WallpaperIcons.STUDY),
    )

    /**
     * The alpha is forced opaque, so 0x6BA587 becomes 0xFF6BA587.
     */
    private fun wallpaper(id: String, pattern: String, vararg rgb: Int) =
        Wallpaper(id, IntArray(rgb.size) { 0xFF000000.toInt() or rgb[it] }, pattern)

    val ALL: List<Wallpaper> = listOf(
        // Picture scenes — icons on a colour field.
        wallpaper("meadow", "space", 0xDBDDBB, 0x6BA587, 0xD5D88D, 0x88B884),
        wallpaper("sunset", "travel", 0xFEC496, 0xDD6CB9, 0x962FBF, 0x4F5BD5),
        wallpaper("forest", "nature", 0x7FA381, 0xFFF5C5, 0x336F55, 0xFBE37D),
        wallpaper("peach", "food", 0xE8C06E, 0xF29EBF, 0xF0E486, 0xEAA36E),
        wallpaper("lagoon", "sea", 0x85D685, 0x67A3F2, 0x8FE1D6, 0xDCEB92),
        wallpaper("blush", "party", 0xFFC3B2, 0xE2C0FF, 0xFFE7B2, 0xFFC3B2),
        wallpaper("frost", "weather", 0x97BEEB, 0xB1E9EA, 0xC6B1EF, 0xEFB7DC),
        wallpaper("candy", "games", 0xFBD9E6, 0xFB9AE5, 0xD5F7FF, 0x73CAFF),
        wallpaper("fiesta", "music", 0xF7DD6D, 0xE96CAF, 0xEDAC4C, 0xA464F4),
        wallpaper("sky", "pets", 0xB9E2FF, 0xECCBFF, 0xA2B4FF, 0xDAEACB),
        wallpaper("lilac", "shapes", 0xD1A3E2, 0xEDD594, 0xE5A1D0, 0xECD893),
        wallpaper("lime", "study", 0xC5E1A5, 0xFFF9C4, 0xA5D6A7, 0xE6EE9C),
        wallpaper("ocean", "space", 0x4F5BD5, 0x7AD7F0, 0x3A7BD5, 0x9BE7C4),
        wallpaper("ember", "shapes", 0xF6B26B, 0xE06666, 0xFFD966, 0xC27BA0),
        wallpaper("mist", "weather", 0xE3EAF1, 0xCFD8E3, 0xEEF1F5, 0xD5DEE8),
        wallpaper("sand", "travel", 0xF3E7D3, 0xE8D3B0, 0xF7EFE2, 0xE2C9A1),
    )

    fun find(id: String): Wallpaper? = ALL.find { it.id == id }

    /** A representative flat hue of the wallpaper: the average of its colours, or the dark base in dark mode. */
    fun tone(wallpaper: Wallpaper, dark: Boolean): Int = if (dark) DARK_BASE
    else {
        var r = 0; var g = 0; var b = 0
        for (c in wallpaper.colors) {
            r += Color.red(c); g += Color.green(c); b += Color.blue(c)
        }
        val n = wallpaper.colors.size
        // Integer division truncates each channel. An empty colour array divides by zero and
        // throws.
        Color.rgb(r / n, g / n, b / n)
    }

    /** Rendered on the CPU at a reduced resolution, then scaled up by the shader. */
    const val GRADIENT_WIDTH = 48
    const val GRADIENT_HEIGHT = 80

    /** Alpha mask of the wallpaper's glyphs at full size, or null when it has no usable pattern. */
    fun pattern(wallpaper: Wallpaper, width: Int, height: Int, density: Float, scale: Float = 1f): Bitmap? {
        // This is null when the wallpaper's pattern id is not in PATTERNS.
        val pattern = PATTERNS.find { it.id == wallpaper.pattern } ?: return null
        val icons = cachedPaths(pattern.id, pattern.icons)
        // Fillers are cached under the empty key, so no pattern id may be empty.
        val fillers = cachedPaths("", FILLERS)
        // This is empty when none of the pattern's strings parsed.
        if (icons.isEmpty()) return null

        // Bitmap creation throws on a zero size, hence the minimum of 1. Only alpha is kept for
        // the mask.
        val overlay = Bitmap.createBitmap(width.coerceAtLeast(1), height.coerceAtLeast(1), Bitmap.Config.ALPHA_8)
        val canvas = Canvas(overlay)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeCap = Paint.Cap.ROUND
            strokeJoin = Paint.Join.ROUND
            color = 0xFF000000.toInt()
        }

        // Icons sit on a staggered grid with jitter, size and tilt taken from a stream
        // seeded by the pattern, so the layout is the same every time. A smaller filler
        // symbol may be added next to each icon.
        val scaled = density * scale
        // For example, density 3 at scale 1 gives a 132 px cell.
        val cell = CELL_DP * scaled
        // Overshoot both axes so the scaled, rotated tiles never reveal a tile edge.
        val cols = (width / cell).toInt() + 3
        val rows = (height / cell).toInt() + 3
        // The seed comes from the pattern's position in PATTERNS, so reordering that list changes
        // every pattern's layout.
        val seed = Seed((PATTERNS.indexOf(pattern) + 7).toLong())
        // Shuffle the icon order each time the set wraps.
        val order = IntArray(icons.size) { it }
        var drawn = 0
        for (row in 0 until rows) {
            for (col in 0 until cols) {
                // This is true at drawn == 0, so the order is shuffled before the first icon. Each
                // icon then appears once per wrap of the set.
                if (drawn % icons.size == 0) {
                    // Fisher-Yates reshuffle from a stream that keeps stepping the seed.
                    for (i in order.size - 1 downTo 1) {
                        // The clamp keeps j within 0..i even if the float product rounds up to i +
                        // 1.
                        val j = (nextRandom(seed) * (i + 1)).toInt().coerceAtMost(i)
                        val tmp = order[i]; order[i] = order[j]; order[j] = tmp
                    }
                }
                val path = icons[order[drawn % icons.size]]
                drawn++
                // One cell of spacing, with odd rows shifted by half a cell.
                val cx = (col - 1f + if (row % 2 == 1) 0.5f else 0f) * cell +
                        (nextRandom(seed) - 0.5f) * cell * 0.55f
                val cy = (row - 0.5f) * cell + (nextRandom(seed) - 0.5f) * cell * 0.55f
                // Icon span between 0.52 and 0.92 cells.
                val size = cell * (0.52f + nextRandom(seed) * 0.4f)
                // Tilt within ±40 degrees.
                val angle = (nextRandom(seed) - 0.5f) * 80f
                putIcon(canvas, paint, scaled, path, cx, cy, size, angle)

                // This roll is taken in every cell, but the filler branch takes five more.
                // Changing the 0.75 threshold or the order of the draws shifts every later cell's
                // layout.
                val filler = nextRandom(seed)
                // In about three of four cells a smaller filler goes roughly half a cell off the icon.
                if (filler < 0.75f && fillers.isNotEmpty()) {
                    val fx = cx + cell * (0.5f + (nextRandom(seed) - 0.5f) * 0.3f)
                    val fy = cy + cell * (0.5f + (nextRandom(seed) - 0.5f) * 0.3f)
                    // The clamp keeps the index within the filler list if the product rounds up.
                    val fillerPath = fillers[(nextRandom(seed) * fillers.size).toInt().coerceAtMost(fillers.size - 1)]
                    val fs = cell * (0.16f + nextRandom(seed) * 0.1f)
                    val fa = nextRandom(seed) * 90f
                    putIcon(canvas, paint, scaled, fillerPath, fx, fy, fs, fa)
                }
            }
        }
        return overlay
    }

    /** Linear congruential stream. */
    private class Seed(var value: Long)

    private fun nextRandom(seed: Seed): Float {
        /**
         * The state stays in 0..2^31-1 because of the 31-bit mask, so it never goes negative and
         * the shift below keeps the top 23 bits.
         */
        seed.value = (seed.value * 1103515245L + 12345L) and 0x7FFFFFFFL
        /**
         * 23 bits divided by 2^23 gives a value in [0, 1) that never reaches 1.
         */
        return (seed.value shr 8) / (1 shl 23).toFloat()
    }

    /** Outline glyph centred at ([cx], [cy]) with a `size`-pixel span and tilt `rotation`. */
    private fun putIcon(
        canvas: Canvas, paint: Paint, scale: Float,
        path: Path, cx: Float, cy: Float, size: Float, rotation: Float,
    ) {
        val s = size / 24f
        canvas.save()
        canvas.translate(cx, cy)
        canvas.rotate(rotation)
        canvas.scale(s, s)
        // Glyph data lives in a 24×24 box. The translation is applied last, so the box is centred
        // on (cx, cy) and rotation turns it about its middle.
        canvas.translate(-12f, -12f)
        // The stroke width is divided by s so that it stays scale × 1.3 px on screen whatever the
        // icon size. For example, scaled 2 and size 48 give s = 2 and a width of 1.3 path units,
        // which is 2.6 px.
        paint.strokeWidth = scale * 1.3f / s
        canvas.drawPath(path, paint)
        canvas.restore()
    }

    /** Grid cell size in dp. */
    private const val CELL_DP = 44f

    /** Small filler symbols set next to the icons. */
    private val FILLERS = arrayOf(
        "M10 12a2 2 0 1 0 4 0a2 2 0 1 0-4 0",
        "M12 5v14M5 12h14",
        "M7 12a5 5 0 1 0 10 0a5 5 0 1 0-10 0",
        "M12 4c.6 4.5 3.5 7.4 8 8-4.5.6-7.4 3.5-8 8-.6-4.5-3.5-7.4-8-8 4.5-.6 7.4-3.5 8-8z",
    )

    /** Parsed once per icon set, keyed by pattern id. */
    private val parsed = HashMap<String, List<Path>>()

    private fun cachedPaths(key: String, data: Array<String>): List<Path> =
        synchronized(parsed) {
            parsed.getOrPut(key) {
                // Strings that PathParser rejects are dropped. The result is cached even when
                // empty, so parsing is never retried.
                data.mapNotNull { d ->
                    try {
                        PathParser.createPathFromPathData(d)
                    } catch (e: RuntimeException) {
                        null
                    }
                }
            }
        }

    /** Loop of positions the colour centres move along; [gradient]'s phase steps through it. */
    private val KEY_X = floatArrayOf(0.80f, 0.60f, 0.35f, 0.25f, 0.20f, 0.40f, 0.65f, 0.75f)
    private val KEY_Y = floatArrayOf(0.10f, 0.20f, 0.25f, 0.60f, 0.90f, 0.80f, 0.75f, 0.40f)

    /** Draws the wallpaper into a new bitmap of the given size. */
    fun render(
        wallpaper: Wallpaper, width: Int, height: Int, density: Float,
        dark: Boolean, scale: Float = 1f,
    ): Bitmap {
        // draw still receives the requested size, not the size after the minimum of 1 is applied.
        val out = Bitmap.createBitmap(width.coerceAtLeast(1), height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        draw(
            canvas = Canvas(out),
            gradient = gradient(wallpaper.colors),
            mask = pattern(wallpaper, width, height, density, scale),
            left = 0f, top = 0f, width = width, height = height,
            dark = dark,
        )
        return out
    }

    /**
     * Paints the gradient and its pattern mask over a `width` × `height` rect at
     * (`left`, `top`).
     *
     * Light mode draws the mask in faint black over the gradient; dark mode draws the
     * gradient faintly over [DARK_BASE] and shows the mask in the gradient's colours.
     */
    fun draw(
        canvas: Canvas,
        gradient: Bitmap,
        mask: Bitmap?,
        left: Float,
        top: Float,
        width: Int,
        height: Int,
        dark: Boolean,
    ) {
        val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
        // Upscale the small gradient to exactly fill the destination.
        val shader = BitmapShader(gradient, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
        shader.setLocalMatrix(
            Matrix().apply {
                // For example, a 48-px-wide gradient drawn 1080 px wide is stretched 22.5 times.
                setScale(width / gradient.width.toFloat(), height / gradient.height.toFloat())
                // The translation is applied after the scale, so left and top are destination
                // pixels.
                postTranslate(left, top)
            },
        )
        if (dark) {
            // Dark base first, then the gradient faintly over it.
            paint.color = DARK_BASE
            canvas.drawRect(left, top, left + width, top + height, paint)
            paint.shader = shader
            // This is 40 of 255, about 16%. The paint alpha scales the shader's output.
            paint.alpha = 40
            canvas.drawRect(left, top, left + width, top + height, paint)
        } else {
            paint.shader = shader
            canvas.drawRect(left, top, left + width, top + height, paint)
        }
        if (mask != null) {
            if (dark) {
                paint.shader = shader
                paint.alpha = 150
            } else {
                // The paint still holds the background shader, which must be cleared or the mask
                // would show the gradient.
                paint.shader = null
                paint.color = 0xFF000000.toInt()
                paint.alpha = 36
            }
            // An ALPHA_8 bitmap takes its colour from the paint. In dark mode that colour comes
            // from the gradient shader, and in light mode it is flat black.
            canvas.drawBitmap(mask, left, top, paint)
        }
    }

    /**
     * The gradient as a `GRADIENT_WIDTH` × `GRADIENT_HEIGHT` bitmap. Pass an [into]
     * bitmap of exactly that size to fill and return it instead of allocating a new one.
     *
     * Up to four colours each sit at a point on the KEY_X/KEY_Y loop, spaced evenly
     * apart; [phase] moves them along it. Each pixel blends the colours with weights
     * that fall off with distance and reach zero at 0.9.
     */
    fun gradient(colors: IntArray, phase: Float = 0f, into: Bitmap? = null): Bitmap {
        val pixels = IntArray(GRADIENT_WIDTH * GRADIENT_HEIGHT)

        // Colours past the fourth are ignored.
        val n = colors.size.coerceAtMost(4)
        // A supplied bitmap must be mutable and at least the gradient size, or setPixels throws.
        val out = into ?: Bitmap.createBitmap(GRADIENT_WIDTH, GRADIENT_HEIGHT, Bitmap.Config.ARGB_8888)
        if (n <= 1) {
            // No colours at all gives plain white.
            pixels.fill(if (n == 1) colors[0] else 0xFFFFFFFF.toInt())
            out.setPixels(pixels, 0, GRADIENT_WIDTH, 0, 0, GRADIENT_WIDTH, GRADIENT_HEIGHT)
            return out
        }

        // Position of each colour: linear interpolation between neighbouring loop keys.
        val keyCount = KEY_X.size
        val keyX = FloatArray(n)
        val keyY = FloatArray(n)
        for (k in 0 until n) {
            // keyCount / 4 is 2, so colours sit two keys apart. At phase 1.5, colour 0 lies
            // halfway between keys 1 and 2, at (0.475, 0.225).
            val scaled = phase + k * (keyCount / 4f)
            // floorMod keeps the index within 0..7 for a negative phase.
            val low = Math.floorMod(floor(scaled).toInt(), keyCount)
            val high = (low + 1) % keyCount
            val diff = scaled - floor(scaled)
            keyX[k] = KEY_X[low] + (KEY_X[high] - KEY_X[low]) * diff
            keyY[k] = KEY_Y[low] + (KEY_Y[high] - KEY_Y[low]) * diff
        }
        for (gy in 0 until GRADIENT_HEIGHT) {
            // Dividing by height − 1 maps the first and last rows to exactly 0 and 1.
            val y = gy / (GRADIENT_HEIGHT - 1f)
            for (gx in 0 until GRADIENT_WIDTH) {
                val x = gx / (GRADIENT_WIDTH - 1f)
                var totalWeight = 0f
                var red = 0f
                var green = 0f
                var blue = 0f
                for (k in 0 until n) {
                    val dx = x - keyX[k]
                    val dy = y - keyY[k]
                    val local = max(0f, 0.9f - sqrt(dx * dx + dy * dy))
                    // The weight is (0.9 − d)^4. It is 0.656 at d = 0, 0.041 at d = 0.45 and 0
                    // from d = 0.9 on.
                    val weight = local * local * local * local
                    totalWeight += weight
                    red += Color.red(colors[k]) * weight
                    green += Color.green(colors[k]) * weight
                    blue += Color.blue(colors[k]) * weight
                }
                // No colour reaches this pixel; fall back to the first one.
                pixels[gy * GRADIENT_WIDTH + gx] = if (totalWeight <= 0f) colors[0] else
                    Color.rgb(
                        (red / totalWeight).toInt(),
                        (green / totalWeight).toInt(),
                        (blue / totalWeight).toInt(),
                    )
            }
        }
        out.setPixels(pixels, 0, GRADIENT_WIDTH, 0, 0, GRADIENT_WIDTH, GRADIENT_HEIGHT)
        return out
    }

}
