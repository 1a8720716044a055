/*
 * Puts just this note's id into the pending-move state as a one-element set, replacing any earlier
 * value.
 */
package ru.galrira.echo.ui

import androidx.compose.runtime.MutableState

import ru.galrira.echo.data.Note

internal class MarkForMove(
    private val note: Note,
    private val toMove: MutableState<Set<String>?>,
) : () -> Unit {

    override fun invoke() {
        perform()
    }

    fun perform() {
        toMove.value = setOf(note.id)
    }
}
