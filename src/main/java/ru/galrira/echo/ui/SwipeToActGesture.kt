package ru.galrira.echo.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.awaitHorizontalTouchSlopOrCancellation
import androidx.compose.foundation.gestures.horizontalDrag
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.positionChange
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.galrira.echo.data.GestureAction

/**
 * The drag side of the swipe-to-act behavior: rides the offset under the finger, then on release
 * past 35% of the width in an enabled direction fires the matching action; the offset then resets.
 */
internal suspend fun AwaitPointerEventScope.swipeToActGesture(
    leftOn: Boolean,
    rightOn: Boolean,
    scope: CoroutineScope,
    left: GestureAction,
    right: GestureAction,
    width: MutableState<Int>,
    offset: Animatable<Float, AnimationVector1D>,
    animated: Boolean,
    currentOnAct: State<(GestureAction) -> Unit>,
) {
    // requireUnconsumed = false lets the swipe start even when a child has already consumed the
    // down, such as a clickable bubble.
    val down = awaitFirstDown(requireUnconsumed = false)
    var collected = 0f
    // Null when the pointer lifts or is cancelled before crossing slop in an enabled direction.
    // Unwanted directions are never consumed, so the gesture just returns.
    val drag =
        awaitHorizontalTouchSlopOrCancellation(down.id) { change, over ->
            // leftward is offset < 0: consume only a direction that an enabled action allows
            val wanted =
                (over < 0f && leftOn) || (over > 0f && rightOn)
            if (wanted) {
                // Keep the overshoot past slop so the first drag position isn't lost.
                collected = over
                change.consume()
            }
        } ?: return
    // A disabled direction gets bound 0. For example, width 1000 with only left enabled gives
    // [-1000, 0].
    val minOffset = if (leftOn) -width.value.toFloat() else 0f
    val maxOffset = if (rightOn) width.value.toFloat() else 0f
    var current = collected.coerceIn(minOffset, maxOffset)
    // stop any in-flight settle so the position carries over exactly
    val start = current
    scope.launch { offset.snapTo(start) }
    // ended is false when the drag is cancelled, so no action fires and the offset only resets.
    val ended =
        horizontalDrag(drag.id) { change ->
            current = (current + change.positionChange().x).coerceIn(minOffset, maxOffset)
            change.consume()
            val target = current
            // Snapshot into a val, because the launched coroutine may run after current has
            // changed again.
            scope.launch { offset.snapTo(target) }
        }
    // With width 1000 the threshold is 350, so a release at -400 with left enabled fires left.
    val threshold = width.value * 0.35f
    val committed =
        when {
            // lifted far enough: the action is settled by swipeToActSettle
            ended && current < -threshold && leftOn -> left
            ended && current > threshold && rightOn -> right
            else -> null
        }
    val direction = if (current < 0f) -1f else 1f
    scope.launch { swipeToActSettle(committed, animated, offset, direction, width, currentOnAct) }
}
