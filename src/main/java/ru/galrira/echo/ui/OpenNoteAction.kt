/*
 * Opens this note through the onOpenNote callback, passing the note id first and the active search
 * query second.
 */
package ru.galrira.echo.ui

import ru.galrira.echo.data.Note

internal class OpenNoteAction(
    private val onOpenNote: (String, String) -> Unit,
    private val note: Note,
    private val activeQuery: String,
) : () -> Unit {

    override fun invoke() {
        perform()
    }

    fun perform() {
        onOpenNote(note.id, activeQuery)
    }
}
