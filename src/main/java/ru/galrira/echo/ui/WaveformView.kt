/*
 * Draws a recording as rounded bars and colours those up to the playback fraction differently from
 * the rest. Peaks load on the IO dispatcher through Waveform.of and replace a flat placeholder
 * once ready. When onSeek is given, taps and horizontal drags report a clamped 0..1 position
 * through it.
 */
package ru.galrira.echo.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.galrira.echo.audio.Waveform

/**
 * Тонкая «картинка записи»: столбики пиков, окрашенные в прогресс воспроизведения.
 * Без [onSeek] перемотки нет; с ним — тап/перетаск сразу прыгают к позиции и отдают [0..1] наверх.
 * Отрисовка одним Canvas.
 */
@Composable
fun WaveformView(
    id: String,
    file: File,
    progress: Float,
    played: Color,
    rest: Color,
    modifier: Modifier = Modifier,
    height: Dp = 32.dp,
    /** Колбэк перемотки; null — запись не перематывается (waveform только как индикатор). */
    onSeek: ((Float) -> Unit)? = null,
) {
    // Starts as null and reloads whenever id or the file's length changes, so a growing file gets
    // fresh peaks.
    val peaks by produceState<FloatArray?>(null, id, file.length()) {
        value = withContext(Dispatchers.IO) { Waveform.of(id, file) }
    }
    // Актуальный колбэк в корутинах жестов, без перезапуска pointerInput.
    val onSeekState = rememberUpdatedState(onSeek)
    // Without a callback, no pointer handlers are attached. Both handlers are keyed on Unit and
    // read onSeekState, so a new callback does not restart them.
    val seekModifier = if (onSeek == null) {
        Modifier
    } else {
        Modifier
            .pointerInput(Unit) {
                detectTapGestures { offset ->
                    val frac = (offset.x / size.width).coerceIn(0f, 1f)
                    onSeekState.value?.invoke(frac)
                }
            }
            .pointerInput(Unit) {
                detectHorizontalDragGestures { change, _ ->
                    change.consume()
                    // Drags can leave the view, so x is clamped: a negative x gives 0 and one past
                    // the width gives 1.
                    val frac = (change.position.x / size.width).coerceIn(0f, 1f)
                    onSeekState.value?.invoke(frac)
                }
            }
    }
    Canvas(modifier.fillMaxWidth().height(height).then(seekModifier)) {
        val amps = peaks ?: FloatArray(64) { 0.08f }   // плоская подпорка, пока анализ не догнал
        val n = amps.size
        // Each bar takes 60% of its slot and is centred in it. For example, 320 px with 64 bars
        // gives slot 5 px and bar 3 px.
        val slot = size.width / n
        val barW = slot * 0.6f
        val minH = 3.dp.toPx()
        for (i in amps.indices) {
            val h = (amps[i] * size.height).coerceAtLeast(minH)
            val x = i * slot + (slot - barW) / 2f
            // A bar counts as played when its centre is at or before progress. With n = 64 and
            // progress 0.5, bars 0–31 are played.
            val isPlayed = (i + 0.5f) / n <= progress
            drawRoundRect(
                color = if (isPlayed) played else rest,
                topLeft = Offset(x, (size.height - h) / 2f),
                size = Size(barW, h),
                cornerRadius = CornerRadius(barW / 2f),
            )
        }
    }
}
