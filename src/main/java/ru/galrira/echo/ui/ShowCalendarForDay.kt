/*
 * Stores the key of the given day row in calendarFor when invoked, overwriting any earlier value.
 */
package ru.galrira.echo.ui

import androidx.compose.runtime.MutableState

internal class ShowCalendarForDay(
    private val row: ListRow.Day,
    private val calendarFor: MutableState<Int>,
) : () -> Unit {

    override fun invoke() {
        perform()
    }

    fun perform() {
        calendarFor.value = row.key
    }
}
