package ru.galrira.echo.ui.glass

import android.os.Build
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.BlurEffect
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.TileMode
import androidx.compose.ui.graphics.rememberGraphicsLayer
import androidx.compose.ui.graphics.layer.drawLayer
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp

/*
 * Тонированные «стёкла» интерфейса.
 *
 * - На Android 12+ (API 31) — настоящее размытие: [glassSource] записывает рисование содержимого
 *   в слой, а [glass] рисует этот слой размытым со сдвигом под панелью и поверх накладывает
 *   тонировку.
 * - Ниже API 31 размытия нет: панель — полупрозрачная заливка `surface` 0,96.
 */

/** Хост отдаёт созданный им стейт через `CompositionLocal`. При `null` стекло тонируется без
 *  размытия. */
val LocalGlass = staticCompositionLocalOf<GlassState?> { null }

/** Размытие через `RenderEffect` есть только с API 31, ниже остаётся тонированная заливка. */
val glassBlurSupported: Boolean
    get() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S

/** Запоминает стейт стекла и привязывает к нему слой, в который [glassSource] пишет содержимое. */
@Composable
fun rememberGlassState(): GlassState {
    val layer = rememberGraphicsLayer()
    val state = remember { GlassState() }
    // This is set on each recomposition, so the state always holds the currently remembered layer.
    state.layer = layer
    return state
}

/** Помечает содержимое как «источник стекла»: запоминает его позицию в корне и на API 31+
 *  записывает его рисование в слой [GlassState.layer], из которого [glass] берёт размытый фон. */
fun Modifier.glassSource(state: GlassState): Modifier =
    onGloballyPositioned { state.sourcePosition = it.positionInRoot() }
        .drawWithContent {
            val layer = state.layer
            if (layer != null && glassBlurSupported) {
                // Recording alone does not show anything, so `drawLayer` is needed right after it
                // or the source content would vanish from the screen.
                layer.record { this@drawWithContent.drawContent() }
                drawLayer(layer)
            } else {
                drawContent()
            }
        }

/**
 * Стеклянный фон панели, обрезанный по [shape] и обведённый тонкой рамкой.
 * API 31+ при заданном [LocalGlass]: размытое и сдвинутое под панель содержимое источника
 * под тонировкой `surface` 0,62.
 * Иначе: сплошной полупрозрачный `surface` 0,96.
 */
@Composable
fun Modifier.glass(shape: Shape): Modifier {
    val state = LocalGlass.current
    val surface = MaterialTheme.colorScheme.surface
    // Контурная обводка: тонкая рамка по `onSurface` с пониженной прозрачностью, одна и та же
    // в обеих ветках.
    val outline = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.12f)
    return when {
        state != null && glassBlurSupported -> {
            val blur = rememberGraphicsLayer()
            // This is state read during drawing, so a change in the panel's position redraws the
            // background with the new offset.
            val barPosition = remember { mutableStateOf(Offset.Zero) }
            // Радиус размытия.
            val radiusPx = with(LocalDensity.current) { 18.dp.toPx() }

            // `clip` comes before `drawBehind`, so the blur and the tint stay inside `shape`.
            this
                // Позиция панели в корне — чтобы сдвинуть содержимое источника точно под неё.
                .onGloballyPositioned { barPosition.value = it.positionInRoot() }
                .clip(shape)
                .drawBehind {
                    // Даёт хозяину пробудить перерисовку стекла вместе с содержимым.
                    state.onRedraw?.invoke()
                    val source = state.layer
                    // Without a layer, only the tint is drawn.
                    if (source != null) {
                        // Сдвигаем источник так, чтобы под панелью оказалась его же часть.
                        val dx = state.sourcePosition.x - barPosition.value.x
                        val dy = state.sourcePosition.y - barPosition.value.y
                        // The effect is set again on every draw. The radius is 18 dp in pixels, so
                        // 45 px at density 2.5. `Clamp` repeats the edge pixels instead of fading
                        // the blur to transparent at the borders.
                        blur.renderEffect = BlurEffect(radiusPx, radiusPx, TileMode.Clamp)
                        blur.record {
                            // The shift is undone in `finally` so the transform is not left offset
                            // if drawing the source throws. Example: with the source at (0, 0) and
                            // the panel at (0, 600), dy = −600, so the source's row 600 lands at
                            // the panel's top edge.
                            drawContext.transform.translate(dx, dy)
                            try {
                                drawLayer(source)
                            } finally {
                                drawContext.transform.translate(-dx, -dy)
                            }
                        }
                        drawLayer(blur)
                    }
                    // Тонировка: полупрозрачный [surface] поверх размытия.
                    drawRect(color = surface.copy(alpha = 0.62f))
                }
                .border(1.dp, outline, shape)
        }

        // Блюра нет: тонированная заливка с той же рамкой [outline].
        else -> this
            .clip(shape)
            .background(surface.copy(alpha = 0.96f))
            .border(1.dp, outline, shape)
    }
}
