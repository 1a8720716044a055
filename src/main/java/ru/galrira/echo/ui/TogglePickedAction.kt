/*
 * Adds this note's id to the picked selection, or removes it if it is already there.
 */
package ru.galrira.echo.ui

import androidx.compose.runtime.MutableState

import ru.galrira.echo.data.Note

internal class TogglePickedAction(
    private val selected: Set<String>,
    private val note: Note,
    private val picked: MutableState<Set<String>>,
) : () -> Unit {

    override fun invoke() {
        perform()
    }

    fun perform() {
        // Starts from the selected snapshot, not picked.value, and assigns a new set: with {a, b},
        // note b gives {a} and note c gives {a, b, c}.
        picked.value = if (selected.contains(note.id)) selected - note.id else selected + note.id
    }
}
