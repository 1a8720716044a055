package ru.galrira.echo.ui.wallpaper

import android.graphics.Bitmap

/**
 * Нарисованные маски шаблонов полноэкранных обоев по индексу обоев: один растр на индекс
 * (размера, с которым его положили), отдаётся только при совпадении размера; растр другого
 * размера заменяет прежний.
 */
object WallpaperCache {
    private val bitmaps = HashMap<Int, Bitmap>()

    /** Растр обоев [index] размером [width] × [height], или null, если такого ещё нет. */
    fun get(index: Int, width: Int, height: Int): Bitmap? = synchronized(bitmaps) {
        bitmaps[index]?.takeIf { it.width == width && it.height == height }
    }

    /** Запомнить растр обоев [index] размером [width] × [height]. */
    fun put(index: Int, width: Int, height: Int, bitmap: Bitmap) {
        synchronized(bitmaps) { bitmaps[index] = bitmap }
    }
}
