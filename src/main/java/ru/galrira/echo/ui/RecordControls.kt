/*
 * Draws the main screen's record button and, while a recording runs, a bar with the timer and
 * controls, all driving RecordService from touch. Recording status comes from RecordService.state,
 * and the local holding, dragX and dragY values track the finger. A press first checks the
 * microphone permission and starts the service, then a pointer loop follows the drag: moving left
 * past CancelDistance cancels, moving up past LockDistance locks, and lifting the finger stops.
 * Once locked, the button becomes a plain tap-to-stop and RecordBar gains cancel and pause
 * buttons. LockHint and the bar's hint text follow dragY and dragX to show progress toward each
 * threshold.
 */
package ru.galrira.echo.ui

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import ru.galrira.echo.R
import ru.galrira.echo.audio.RecordNotice
import ru.galrira.echo.audio.RecordService
import ru.galrira.echo.audio.RecordState
import ru.galrira.echo.ui.glass.glass
import ru.galrira.echo.ui.theme.EchoTheme

// Насколько увести палец влево, чтобы отменить запись.
private val CancelDistance = 110.dp

// Сколько вверх увести палец, чтобы запись зафиксировалась без удержания.
private val LockDistance = 80.dp

/**
 * Кнопка записи — единственный контрол ввода на главном экране.
 *
 * Управление в стиле голосовых мессенджеров:
 * - зажать — пишет, отпустить — сохраняет;
 * - уйти пальцем влево — отмена;
 * - уйти вверх (к замку) — запись фиксируется, дальше тап останавливает;
 * - на фиксации: ✕ — отмена, пауза/продолжить.
 */
@Composable
fun RecordControls(
    modifier: Modifier = Modifier,
    onNewText: () -> Unit = {},
) {
    val context = LocalContext.current
    val haptics = LocalHapticFeedback.current
    // st is collected from RecordService.state, which the permission callback below also
    // overwrites directly.
    val st by RecordService.state.collectAsStateWithLifecycle()
    // holding — палец удерживает кнопку записи; отдельно от st.active,
    // т.к. на фиксации запись идёт без удержания.
    var holding by remember { mutableStateOf(false) }
    // Offsets of the finger from the press point in pixels, clamped to zero or below, so they
    // carry only leftward and upward movement; both are reset on every press and every end.
    var dragX by remember { mutableFloatStateOf(0f) }
    var dragY by remember { mutableFloatStateOf(0f) }
    // Excluding the stopping phase makes the bar, the red colour and the lock state disappear as
    // soon as a stop begins, even while the service still reports active.
    val recording = st.active && !st.stopping
    // Запись идёт без удержания — на фиксации гест становится тапом.
    val locked = recording && !holding

    // Only a denied microphone permission has an effect: the state is replaced by a fresh
    // RecordState carrying NO_PERMISSION. A denied notification permission is ignored, and a grant
    // starts nothing, so the user has to press again.
    val permLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { perms ->
        if (perms[Manifest.permission.RECORD_AUDIO] != true) {
            RecordService.state.value = RecordState(notice = RecordNotice.NO_PERMISSION)
        }
    }

    // onPress из pointerInput читается через rememberUpdatedState ниже —
    // гест жив всё время зажатия.
    val onPress = remember(context, permLauncher, haptics) {
        {
            // Returns true only when the microphone is already granted, which tells the gesture
            // loop to keep tracking; false ends that gesture at once, before onEnd could run.
            val granted = ContextCompat.checkSelfPermission(
                context, Manifest.permission.RECORD_AUDIO,
            ) == PackageManager.PERMISSION_GRANTED
            if (granted) {
                // Drag offsets are cleared before holding turns true so LockHint and the bar never
                // show an offset left over from the previous press.
                dragX = 0f
                dragY = 0f
                holding = true
                haptics.performHapticFeedback(HapticFeedbackType.LongPress)
                RecordService.start(context)
                true
            } else {
                val perms = buildList {
                    add(Manifest.permission.RECORD_AUDIO)
                    // POST_NOTIFICATIONS is a runtime permission only from Android 13, so older
                    // versions ask for the microphone alone.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) add(Manifest.permission.POST_NOTIFICATIONS)
                }.toTypedArray()
                permLauncher.launch(perms)
                false
            }
        }
    }

    // Called from the gesture loop's finally block, so it runs on release, on a crossed threshold
    // and when the gesture coroutine is cancelled; a cancelled press keeps the default RELEASED
    // outcome and therefore stops the recording.
    val onEnd = remember(context, haptics) {
        { outcome: PressOutcome ->
            holding = false
            dragX = 0f
            dragY = 0f
            when (outcome) {
                PressOutcome.RELEASED -> RecordService.stop(context)
                PressOutcome.CANCELLED -> {
                    // Как в мессенджерах: отмена срабатывает при пересечении порога, а не при отпускании.
                    haptics.performHapticFeedback(HapticFeedbackType.LongPress)
                    RecordService.cancel(context)
                }
                // Clears holding without touching the service, so recording stays true with
                // holding false and locked becomes true on the next recomposition.
                PressOutcome.LOCKED -> haptics.performHapticFeedback(HapticFeedbackType.LongPress)
            }
        }
    }
    // pointerInput(Unit) never restarts its block, so it reads these State holders to call the
    // newest lambdas.
    val currentOnPress = rememberUpdatedState(onPress)
    val currentOnEnd = rememberUpdatedState(onEnd)

    // Кнопка пульсирует в такт уровню сигнала, пока её удерживают.
    val level = st.level
    // Scales with the signal level only while held; for example level 0.4 gives a target of 1.25 +
    // 0.1 = 1.35, and releasing animates back to 1.
    val levelAnim by animateFloatAsState(
        targetValue = if (holding) 1.25f + level * 0.25f else 1f,
        label = "recordButtonScale",
    )

    // Swapping the modifier removes the drag handling once locked, leaving a single tap that stops
    // the recording.
    val gestureModifier = if (locked) {
        Modifier.clickable { RecordService.stop(context) }
    } else {
        Modifier.pointerInput(Unit) {
            // Thresholds are converted to pixels with the density current when the block starts;
            // at density 2, 110dp becomes 220px and 80dp becomes 160px.
            val cancelPx = CancelDistance.toPx()
            val lockPx = LockDistance.toPx()
            awaitEachGesture {
                // requireUnconsumed = false lets a press already consumed by another handler still
                // start a recording, and consuming it keeps parents from reacting.
                val down = awaitFirstDown(requireUnconsumed = false)
                down.consume()
                // Returning here, before the try, means onEnd is not called for a press without
                // permission, so holding stays false.
                if (!currentOnPress.value()) return@awaitEachGesture
                var outcome = PressOutcome.RELEASED
                try {
                    while (true) {
                        val event = awaitPointerEvent()
                        // Only the first finger is tracked; if its change is missing from an
                        // event, the loop ends as a plain release.
                        val change = event.changes.firstOrNull { it.id == down.id } ?: break
                        if (!change.pressed) break
                        change.consume()
                        val dx = change.position.x - down.position.x
                        val dy = change.position.y - down.position.y
                        when {
                            // Cancel is checked before lock, so a move that crosses both
                            // thresholds in one event cancels; at density 2, dx = -230 cancels
                            // even if dy = -170.
                            dx < -cancelPx -> { outcome = PressOutcome.CANCELLED; break }
                            dy < -lockPx -> { outcome = PressOutcome.LOCKED; break }
                            else -> {
                                // Rightward or downward movement is clamped to zero so the visuals
                                // only react toward the two thresholds.
                                dragX = dx.coerceAtMost(0f)
                                dragY = dy.coerceAtMost(0f)
                            }
                        }
                    }
                } finally {
                    currentOnEnd.value(outcome)
                }
            }
        }
    }

    Box(modifier = modifier.fillMaxWidth().navigationBarsPadding().padding(16.dp)) {
        // The bar shows for the whole recording, both while held and once locked.
        if (recording) {
            RecordBar(
                elapsedMs = st.elapsedMs,
                locked = locked,
                paused = st.paused,
                dragX = dragX,
                onCancel = { RecordService.cancel(context) },
                onTogglePause = { if (st.paused) RecordService.resume(context) else RecordService.pause(context) },
                modifier = Modifier
                    .align(Alignment.BottomStart)
                    .padding(end = 76.dp, bottom = 2.dp),
            )
        }
        // Подсказка про замок — только пока удерживается (на фиксации она не нужна).
        if (holding) {
            // Placed 84dp up so the hint sits just above the 60dp button.
            LockHint(
                dragY,
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .padding(end = 10.dp, bottom = 84.dp),
            )
        }

        // Доступно только когда записи нет.
        if (!recording && !holding) {
            // Hidden while holding too, since holding turns true before the service state reports
            // active.
            Box(
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .padding(end = 8.dp, bottom = 76.dp)
                    .size(44.dp)
                    .shadow(4.dp, CircleShape)
                    .clip(CircleShape)
                    .background(EchoTheme.colors.surfaceElevated)
                    .clickable(onClick = onNewText),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    Icons.Filled.Edit,
                    contentDescription = stringResource(R.string.new_text_note),
                    modifier = Modifier.size(22.dp),
                    tint = MaterialTheme.colorScheme.primary,
                )
            }
        }

        // graphicsLayer comes before shadow, clip and background, so the whole circle including
        // its shadow scales with levelAnim.
        Box(
            modifier = Modifier
                .align(Alignment.BottomEnd)
                .size(60.dp)
                .graphicsLayer { scaleX = levelAnim; scaleY = levelAnim }
                .shadow(6.dp, CircleShape)
                .clip(CircleShape)
                // Красный во время записи, иначе основной цвет темы.
                .background(if (recording) EchoTheme.colors.record else MaterialTheme.colorScheme.primary)
                .then(gestureModifier),
            contentAlignment = Alignment.Center,
        ) {
            // The stop icon appears only when locked, matching the moment the gesture turns into a
            // tap-to-stop.
            Icon(
                imageVector = if (locked) Icons.Filled.Stop else Icons.Filled.Mic,
                contentDescription = stringResource(if (locked) R.string.rec_stop else R.string.rec_button),
                tint = Color.White,
                modifier = Modifier.size(28.dp),
            )
        }
    }
}

/**
 * Shows a blinking record dot, the elapsed time and a hint; when locked, cancel and pause or
 * resume buttons appear at the start and the start padding shrinks to make room. The dot fades
 * between alpha 1 and 0.25 every 700ms and stays fully visible while paused.
 */
@Composable
private fun RecordBar(
    elapsedMs: Long,
    locked: Boolean,
    paused: Boolean,
    dragX: Float,
    onCancel: () -> Unit,
    onTogglePause: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Точка записи пульсирует.
    val dotAlpha by rememberInfiniteTransition(label = "recordDot").animateFloat(
        initialValue = 1f, targetValue = 0.25f,
        animationSpec = infiniteRepeatable(tween(700), RepeatMode.Reverse),
        label = "recordDotAlpha",
    )
    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(56.dp)
            .glass(RoundedCornerShape(28.dp)),
    ) {
        Row(
            modifier = Modifier.fillMaxSize().padding(start = if (locked) 6.dp else 18.dp, end = 18.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (locked) {
                IconButton(onClick = onCancel, content = ComposableSingletonsRecordControls.cancelIcon)
                IconButton(onClick = onTogglePause) {
                    Icon(
                        imageVector = if (paused) Icons.Filled.PlayArrow else Icons.Filled.Pause,
                        contentDescription = stringResource(if (paused) R.string.rec_resume else R.string.rec_pause),
                        tint = MaterialTheme.colorScheme.primary,
                    )
                }
            }
            Box(
                modifier = Modifier
                    .size(10.dp)
                    .graphicsLayer { alpha = if (paused) 1f else dotAlpha }
                    .clip(CircleShape)
                    .background(EchoTheme.colors.record),
            )
            Text(
                text = formatDuration(elapsedMs),
                modifier = Modifier.padding(start = 10.dp),
                style = MaterialTheme.typography.titleMedium,
                color = MaterialTheme.colorScheme.onSurface,
            )
            Spacer(Modifier.weight(1f))
            // Paused takes precedence over locked when choosing the hint text.
            Text(
                text = stringResource(
                    when {
                        paused -> R.string.rec_paused
                        locked -> R.string.rec_locked
                        else -> R.string.rec_slide_cancel
                    },
                ),
                style = MaterialTheme.typography.bodyMedium,
                color = EchoTheme.colors.textSecondary,
                maxLines = 1,
                modifier = Modifier.graphicsLayer {
                    // While held, the hint follows the finger at half speed and fades; at density
                    // 2, dragX = -110 gives translationX -55 and alpha 1 - 110/220 = 0.5, and the
                    // alpha never drops below 0.2.
                    if (!locked) {
                        translationX = dragX * 0.5f
                        alpha = (1f + dragX / CancelDistance.toPx()).coerceIn(0.2f, 1f)
                    }
                },
            )
        }
    }
}

/**
 * Shows a lock and an up arrow above the button that rise and grow as the finger moves up; at
 * density 2, dragY = -80 gives t = 80/160 = 0.5, a scale of 1.1 and translationY of -24, and the
 * scale stops at 1.2 once t reaches 1.
 */
@Composable
private fun LockHint(dragY: Float, modifier: Modifier = Modifier) {
    Box(
        modifier = modifier
            .width(40.dp)
            // Подрастает по мере подъёма пальца к замку.
            .graphicsLayer {
                val t = (-dragY / LockDistance.toPx()).coerceIn(0f, 1f)
                translationY = dragY * 0.3f
                scaleX = 1f + t * 0.2f
                scaleY = 1f + t * 0.2f
            }
            .glass(RoundedCornerShape(20.dp)),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            modifier = Modifier.padding(vertical = 10.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Both icons are decorative, so they carry no content description.
            Icon(
                Icons.Filled.Lock, contentDescription = null,
                modifier = Modifier.size(20.dp), tint = MaterialTheme.colorScheme.primary,
            )
            Icon(
                Icons.Filled.KeyboardArrowUp, contentDescription = null,
                modifier = Modifier.size(20.dp), tint = EchoTheme.colors.textSecondary,
            )
        }
    }
}
