/*
 * Turns a short tap on the note's text into an audio seek: the tapped character is matched to the
 * last mark starting at or before it, and its place inside that mark is mapped linearly onto the
 * mark's time range. The layout is read from shared state on each tap, so taps made before a
 * layout exists do nothing.
 */
package ru.galrira.echo.ui

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.text.TextLayoutResult

import ru.galrira.echo.EchoApp
import ru.galrira.echo.audio.Player
import ru.galrira.echo.data.Note

/** Tap text to seek. Only runs when audio exists and no pending edits. Otherwise passes through. */
internal class SeekByTapHandler(
    private val note: Note,
    private val dirty: Boolean,
    private val slop: Float,
    private val app: EchoApp,
    private val textLayout: MutableState<TextLayoutResult?>
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // Returning here means no gesture loop runs at all.
        if (!note.hasAudio || dirty || note.marks.isEmpty()) return

        awaitEachGesture {
            // The Initial pass with requireUnconsumed false still sees downs that other handlers
            // have already consumed.
            val down = awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
            val up = waitForUpOrCancellation(PointerEventPass.Initial) ?: return@awaitEachGesture
            // Movement at or beyond slop counts as a drag, not a tap.
            if ((up.position - down.position).getDistance() >= slop) return@awaitEachGesture
            val layout = textLayout.value ?: return@awaitEachGesture
            val charOffset = layout.getOffsetForPosition(down.position)
            // The mark that owns this character.
            val mark = note.marks.lastOrNull { it.start <= charOffset } ?: note.marks.first()
            // The minimum of 1 prevents division by zero for an empty mark.
            val span = (mark.end - mark.start).coerceAtLeast(1)
            val fraction = ((charOffset - mark.start).toFloat() / span).coerceIn(0f, 1f)
            // Example: a mark spanning characters 10–20 over 1000–3000 ms, tapped at character 15,
            // gives fraction 0.5 and a seek to 2000 ms.
            val seekMs = mark.fromMs + ((mark.toMs - mark.fromMs) * fraction).toLong()
            Player.playFrom(note.id, app.notes.audioFile(note.id), seekMs)
        }
    }
}
