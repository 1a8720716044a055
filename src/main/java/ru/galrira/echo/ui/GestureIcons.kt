/*
 * Maps gesture actions and note gestures to their EchoIcons vectors, one branch per enum value.
 * Both are when expressions without an else branch, so a new enum value fails to compile until it
 * gets an icon.
 */
package ru.galrira.echo.ui

import androidx.compose.ui.graphics.vector.ImageVector
import ru.galrira.echo.data.GestureAction
import ru.galrira.echo.data.NoteGesture

/** Icon per gesture action. */
fun gestureIcon(action: GestureAction): ImageVector = when (action) {
    // NONE also gets an icon, so there is an icon for every action.
    GestureAction.NONE -> EchoIcons.none
    GestureAction.OPEN -> EchoIcons.open
    GestureAction.SELECT -> EchoIcons.select
    GestureAction.PLAY -> EchoIcons.play
    GestureAction.COPY -> EchoIcons.copy
    GestureAction.PIN -> EchoIcons.pin
    GestureAction.REMIND -> EchoIcons.remind
    GestureAction.MOVE -> EchoIcons.move
    GestureAction.SHARE -> EchoIcons.share
    GestureAction.TRANSCRIBE -> EchoIcons.transcribe
    GestureAction.DELETE -> EchoIcons.trash
    GestureAction.FOLDER_SWITCH -> EchoIcons.switchFolders
}

/** Icon per gesture, for a gesture's row. */
fun gestureRowIcon(gesture: NoteGesture): ImageVector = when (gesture) {
    NoteGesture.TAP -> EchoIcons.tap
    NoteGesture.DOUBLE_TAP -> EchoIcons.doubleTap
    // Plain SWIPE shows the left-swipe icon, since SWIPE_RIGHT has its own.
    NoteGesture.SWIPE -> EchoIcons.swipeLeft
    NoteGesture.SWIPE_RIGHT -> EchoIcons.swipeRight
    NoteGesture.LONG_PRESS -> EchoIcons.longPress
}
