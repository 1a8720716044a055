/*
 * Handles a gesture action for one note. It carries out deletion itself and passes every other
 * action unchanged to the act callback.
 */
package ru.galrira.echo.ui

import android.content.Context

import androidx.compose.runtime.State

import ru.galrira.echo.EchoApp
import ru.galrira.echo.audio.Player
import ru.galrira.echo.audio.PlayerState
import ru.galrira.echo.data.GestureAction
import ru.galrira.echo.data.Note
import ru.galrira.echo.remind.Reminders

// Deletion is handled here: stops playback of the note, trashes it and resyncs reminders.
internal class NoteGestureHandler(
    private val note: Note,
    private val app: EchoApp,
    private val context: Context,
    private val act: (GestureAction) -> Unit,
    private val player: State<PlayerState>,
) : (GestureAction) -> Unit {

    override fun invoke(action: GestureAction) {
        when (action) {
            GestureAction.DELETE -> {
                // The player is stopped only when it is on this note, so playback of any other
                // note keeps running.
                if (player.value.noteId == note.id) Player.stop()
                app.notes.trash(note.id)
                Reminders.sync(context)
            }

            else -> act(action)
        }
    }
}
