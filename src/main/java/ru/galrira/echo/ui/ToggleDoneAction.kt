/*
 * Flips the note's done flag by writing the opposite of the value this Note held when it was
 * passed in.
 */
package ru.galrira.echo.ui

import ru.galrira.echo.EchoApp
import ru.galrira.echo.data.Note

internal class ToggleDoneAction(
    private val app: EchoApp,
    private val note: Note,
) : () -> Unit {

    override fun invoke() {
        perform()
    }

    fun perform() {
        app.notes.setDone(note.id, !note.done)
    }
}
