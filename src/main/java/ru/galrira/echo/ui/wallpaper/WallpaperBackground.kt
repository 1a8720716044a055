package ru.galrira.echo.ui.wallpaper

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.galrira.echo.data.CUSTOM_WALLPAPER_BASE
import ru.galrira.echo.data.WALLPAPER_NONE
import ru.galrira.echo.ui.theme.EchoTheme
import kotlin.math.max
import kotlin.math.roundToInt

/** Полноэкранный фон экрана по индексу обоев: нет (-1)/встроенный/свой (индекс ≥1000). */
@Composable
internal fun WallpaperBackground(index: Int, modifier: Modifier = Modifier) {
    Box(modifier.fillMaxSize().background(EchoTheme.colors.wallpaper)) {
        when {
            // Custom ids are offset by 1000: index 1003 loads custom id 3.
            index >= CUSTOM_WALLPAPER_BASE -> CustomWallpaperLayer(index - CUSTOM_WALLPAPER_BASE, scrim = true, modifier = Modifier.fillMaxSize())
            // -1 leaves only the solid theme background; an index outside Wallpapers.ALL also
            // draws nothing over it.
            index != WALLPAPER_NONE -> WallpaperLayer(index, scale = 1f, EchoTheme.colors.dark, Modifier.fillMaxSize())
        }
    }
}

/**
 * Фон открытой папки. [from] — нижний слой (всегда видимый), [to] — слой, который проявляется
 * по [fraction] (0 = from, 1 = to). Прочие обои из [wallpapers] рисуем невидимыми
 * (graphicsLayer.alpha = 0) — компоновка слоёв стабильна, [fraction] меняет только alpha.
 * При from == to второй слой не рисуется.
 */
@Composable
internal fun FolderWallpaper(
    from: Int,
    to: Int,
    fraction: () -> Float,
    wallpapers: List<Int>,
    modifier: Modifier = Modifier,
) {
    Box(modifier.fillMaxSize()) {
        key(from) { WallpaperBackground(from) }
        // При свапе внутри папки (from == to) второй слой не нужен.
        val animating = to != from
        if (animating) {
            // fraction() is read inside the layer block, so a changing fraction only updates alpha
            // and leaves the set of layers as it is.
            key(to) { WallpaperBackground(to, Modifier.graphicsLayer { alpha = fraction() }) }
        }
        // Each remaining index gets exactly one layer: duplicates, -1 and indices already drawn
        // above are dropped.
        wallpapers
            .distinct()
            .filter { it != WALLPAPER_NONE && it != from && (!animating || it != to) }
            .forEach { w ->
                key(w) { WallpaperBackground(w, Modifier.graphicsLayer { alpha = 0f }) }
            }
    }
}

/** Миниатюра обоев: тот же рисунок в уменьшенном масштабе. */
@Composable
fun WallpaperThumbnail(index: Int, modifier: Modifier = Modifier, dark: Boolean = EchoTheme.colors.dark) {
    if (index >= CUSTOM_WALLPAPER_BASE) CustomWallpaperLayer(index - CUSTOM_WALLPAPER_BASE, scrim = false, modifier)
    else WallpaperLayer(index, scale = 0.42f, dark, modifier)
}

/** Свои обои: декод в IO через [produceState], кроп по центру как у обоев экрана. */
@Composable
private fun CustomWallpaperLayer(id: Int, scrim: Boolean, modifier: Modifier) {
    val cached = CustomWallpapers.cached(id)
    val bmp by produceState(cached, id) {
        // The state outlives a change of id, so it starts again from this id's cache entry.
        value = cached
        // Decode only on a cache miss; until it finishes, the canvas draws nothing.
        if (value == null) value = withContext(Dispatchers.IO) { CustomWallpapers.load(id) }
    }
    // Полупрозрачный scrim для контраста поверх фото.
    val scrimColor = if (EchoTheme.colors.dark) Color.Black.copy(alpha = 0.28f) else Color.White.copy(alpha = 0.14f)
    Canvas(modifier) {
        val b = bmp ?: return@Canvas
        // Кроп «по центру»: из источника вырезаем часть с пропорциями холста и растягиваем на весь холст.
        val s = maxOf(size.width / b.width, size.height / b.height)
        val srcW = (size.width / s).roundToInt().coerceIn(1, b.width)
        val srcH = (size.height / s).roundToInt().coerceIn(1, b.height)
        drawImage(
            b,
            srcOffset = IntOffset((b.width - srcW) / 2, (b.height - srcH) / 2),
            srcSize = IntSize(srcW, srcH), dstSize = IntSize(size.width.roundToInt(), size.height.roundToInt()),
            filterQuality = FilterQuality.Medium,
        )
        // The scrim is drawn after the photo so it tints it; thumbnails pass scrim = false.
        if (scrim) drawRect(scrimColor)
    }
}

@Composable
private fun WallpaperLayer(index: Int, scale: Float, dark: Boolean, modifier: Modifier) {
    val wallpaper = Wallpapers.ALL.getOrNull(index) ?: return
    val density = LocalDensity.current.density
    BoxWithConstraints(modifier) {
        val fullScreen = scale == 1f
        val ctx = LocalContext.current
        // Полноэкранный слой не меньше физического дисплея; миниатюры (scale<1) — по своим констрейнтам.
        val dm = ctx.resources.displayMetrics
        // The full-screen target is never smaller than the physical display, even when constraints
        // are.
        val w = if (fullScreen) max(constraints.maxWidth, dm.widthPixels) else constraints.maxWidth
        val h = if (fullScreen) max(constraints.maxHeight, dm.heightPixels) else constraints.maxHeight
        // Растр есть в кэше — используем его сразу, без повторного рендера.
        val cached = if (fullScreen) WallpaperCache.get(index, w, h) else null
        // Rendering restarts when index, size or scale change; a cache hit starts non-null and
        // skips the work.
        val bitmap by produceState(cached, index, w, h, scale) {
            // The state outlives its keys, so a new index or size starts from its own cache entry.
            value = cached
            if (value != null) return@produceState
            // Widths or heights outside 1..8192 skip rendering, so bitmap stays null.
            if (w !in 1..8192) return@produceState
            if (h !in 1..8192) return@produceState
            val drawn = withContext(Dispatchers.Default) { Wallpapers.pattern(wallpaper, w, h, density, scale) }
            // Only full-screen renders are cached; thumbnails are rendered anew each time.
            if (drawn != null && fullScreen) WallpaperCache.put(index, w, h, drawn)
            value = drawn
        }
        // Градиент пересчитываем только при смене индекса обоев.
        val gradientShader = remember(index) { Wallpapers.gradient(wallpaper.colors) }
        Canvas(Modifier.fillMaxSize()) {
            Wallpapers.draw(drawContext.canvas.nativeCanvas, gradientShader, bitmap, 0f, 0f, w, h, dark)
        }
    }
}
