/*
 * Maps each of the five note gestures to an action. `get` reads the action for a gesture, and
 * `with` returns a new config with one gesture changed while the others keep their values.
 */
package ru.galrira.echo.data

/**
 * What every gesture does. Defaults: tap → copy, double-tap → open,
 * swipe and swipe-right → switch folder, long-press → select.
 */
data class GestureConfig(
    val tap: GestureAction = GestureAction.COPY,
    val doubleTap: GestureAction = GestureAction.OPEN,
    val swipe: GestureAction = GestureAction.FOLDER_SWITCH,
    val swipeRight: GestureAction = GestureAction.FOLDER_SWITCH,
    val longPress: GestureAction = GestureAction.SELECT,
) {
    operator fun get(gesture: NoteGesture): GestureAction = when (gesture) {
        NoteGesture.TAP -> tap
        NoteGesture.DOUBLE_TAP -> doubleTap
        NoteGesture.SWIPE -> swipe
        NoteGesture.SWIPE_RIGHT -> swipeRight
        NoteGesture.LONG_PRESS -> longPress
    }

    /**
     * Returns a changed copy instead of mutating, so callers must keep the result. The exhaustive
     * `when` stops compiling if a `NoteGesture` is added without being mapped here.
     */
    fun with(gesture: NoteGesture, action: GestureAction): GestureConfig = when (gesture) {
        NoteGesture.TAP -> copy(tap = action)
        NoteGesture.DOUBLE_TAP -> copy(doubleTap = action)
        NoteGesture.SWIPE -> copy(swipe = action)
        NoteGesture.SWIPE_RIGHT -> copy(swipeRight = action)
        NoteGesture.LONG_PRESS -> copy(longPress = action)
    }
}
