/*
 * Asks for a reminder on this note by storing its id in remindFor, replacing any earlier id.
 */
package ru.galrira.echo.ui

import androidx.compose.runtime.MutableState

import ru.galrira.echo.data.Note

internal class RemindAction(
    private val note: Note,
    private val remindFor: MutableState<String?>,
) : () -> Unit {

    override fun invoke() {
        perform()
    }

    fun perform() {
        remindFor.value = note.id
    }
}
