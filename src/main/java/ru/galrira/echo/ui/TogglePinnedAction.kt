/*
 * Pins the note when its pinnedAt is null and unpins it otherwise, by passing the opposite state
 * to setPinned.
 */
package ru.galrira.echo.ui

import ru.galrira.echo.EchoApp
import ru.galrira.echo.data.Note

internal class TogglePinnedAction(
    private val app: EchoApp,
    private val note: Note,
) : () -> Unit {

    override fun invoke() {
        perform()
    }

    fun perform() {
        app.notes.setPinned(note.id, note.pinnedAt == null)
    }
}
