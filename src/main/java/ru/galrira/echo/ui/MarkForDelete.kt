/*
 * Puts just this note's id into the pending-deletion state as a one-element set, replacing any
 * earlier value.
 */
package ru.galrira.echo.ui

import androidx.compose.runtime.MutableState

import ru.galrira.echo.data.Note

internal class MarkForDelete(
    private val note: Note,
    private val toDelete: MutableState<Set<String>?>,
) : () -> Unit {

    override fun invoke() {
        perform()
    }

    fun perform() {
        toDelete.value = setOf(note.id)
    }
}
