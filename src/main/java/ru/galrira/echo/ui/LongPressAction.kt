/*
 * Passes whichever action is set for a long press to the act callback.
 */
package ru.galrira.echo.ui

import androidx.compose.runtime.State

import ru.galrira.echo.data.GestureAction
import ru.galrira.echo.data.GestureConfig

internal class LongPressAction(
    private val act: (GestureAction) -> Unit,
    private val gestures: State<GestureConfig>,
) : () -> Unit {

    override fun invoke() {
        perform()
    }

    fun perform() {
        // The state is read at call time, so the latest configured action is used.
        act(gestures.value.longPress)
    }
}
