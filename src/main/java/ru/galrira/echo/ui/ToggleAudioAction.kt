/*
 * Toggles playback for this note, giving the Player the note id and the note's audio file from
 * app.notes.
 */
package ru.galrira.echo.ui

import ru.galrira.echo.EchoApp
import ru.galrira.echo.audio.Player
import ru.galrira.echo.data.Note

internal class ToggleAudioAction(
    private val note: Note,
    private val app: EchoApp,
) : () -> Unit {

    override fun invoke() {
        perform()
    }

    fun perform() {
        Player.toggle(note.id, app.notes.audioFile(note.id))
    }
}
