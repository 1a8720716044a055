package ru.galrira.echo.ui

import androidx.compose.runtime.MutableState

internal class ShowCalendarForDay(
    private val row: ListRow,
    private val calendarFor: MutableState<Int>,
) : () -> Unit {

    override fun invoke() {
        perform()
    }

    fun perform() {
        // Only valid for ListRow.Day rows; any other row throws here.
        calendarFor.value = (row as ListRow.Day).key
    }
}
