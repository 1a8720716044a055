/*
 * Ends a swipe gesture by moving the row offset to its resting place and running the chosen
 * action, either animating or snapping depending on animated.
 */
package ru.galrira.echo.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import ru.galrira.echo.data.GestureAction

internal suspend fun swipeToActSettle(
    chosen: GestureAction?,
    animated: Boolean,
    offset: Animatable<Float, AnimationVector1D>,
    sign: Float,
    width: MutableState<Int>,
    currentOnAct: State<(GestureAction) -> Unit>,
) {
    when {
        // No action was chosen, so the row just returns to offset 0.
        chosen == null -> if (animated) offset.animateTo(0f) else offset.snapTo(0f)
        chosen == GestureAction.DELETE -> {
            // Slide the row fully out before the delete action runs
            if (animated) offset.animateTo(sign * width.value, tween(160))
            else offset.snapTo(sign * width.value)
            // Runs only after the offset reaches the edge, because animateTo suspends until it
            // finishes; for example, sign -1 with width 400 ends at -400.
            currentOnAct.value(chosen)
        }
        else -> {
            // Other actions run first, and the row then moves back to 0.
            currentOnAct.value(chosen); if (animated) offset.animateTo(0f) else offset.snapTo(0f)
        }
    }
}
