/*
 * Shows a month calendar dialog in which day keys (year times 1000 plus day of year) with entries
 * can be tapped to pick them. The set of entry days fixes a range of month indices, and arrow
 * buttons step one remembered month index within that range. Each month index is turned into a
 * localized title and a grid of day keys whose weekday order follows the default locale. A cell is
 * styled from its key: the current key gets a filled circle, entry keys are bold and clickable,
 * and the rest are dimmed.
 */
package ru.galrira.echo.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import java.text.DateFormatSymbols
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import ru.galrira.echo.ui.theme.EchoTheme

/**
 * A month calendar dialog for jumping between dates: days that have entries
 * are bolded; [current] is highlighted. Months are bounded by the first/last entry month.
 */
@Composable
fun CalendarDialog(
    days: Set<Int>,
    current: Int,
    onPick: (Int) -> Unit,
    onDismiss: () -> Unit,
) {
    // Recomputed only when days changes; the sorted set lets the first and last elements serve as
    // the navigation bounds.
    val monthNumbers = remember(days) { days.map { it.monthIndex() }.toSortedSet() }
    // With an empty days set, both bounds fall back to the current month, so both arrows start
    // disabled.
    val minMonth = monthNumbers.firstOrNull() ?: current.monthIndex()
    val maxMonth = monthNumbers.lastOrNull() ?: current.monthIndex()

    // Month-index = year * 12 + zero-based month, so months move as simple integers.
    val month = remember { mutableIntStateOf(current.monthIndex().coerceIn(minMonth, maxMonth)) }

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss, content = ComposableSingletonsCalendarDialog.cancelText) },
        text = {
            Column {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Disabled at minMonth, so stepping back cannot leave the range of months that
                    // have entries.
                    IconButton(
                        onClick = { month.intValue-- },
                        enabled = month.intValue > minMonth,
                        content = ComposableSingletonsCalendarDialog.previousMonthIcon,
                    )
                    Text(
                        monthTitle(month.intValue),
                        modifier = Modifier.weight(1f),
                        textAlign = TextAlign.Center,
                        style = MaterialTheme.typography.titleMedium,
                        color = MaterialTheme.colorScheme.onSurface,
                    )
                    IconButton(
                        onClick = { month.intValue++ },
                        enabled = month.intValue < maxMonth,
                        content = ComposableSingletonsCalendarDialog.nextMonthIcon,
                    )
                }
                // Read once from the default locale's calendar; the same value orders the header
                // labels and the grid's leading blanks, so they stay aligned.
                val firstDayOfWeek = remember { Calendar.getInstance().firstDayOfWeek }
                // Indexed by Calendar weekday constants (1..7); index 0 is unused.
                val weekdays = remember { DateFormatSymbols.getInstance().shortWeekdays }
                Row(Modifier.fillMaxWidth().padding(top = 4.dp, bottom = 4.dp)) {
                    for (index in 0 until 7) {
                        // Rotates the 1..7 weekday constants to start at firstDayOfWeek: with
                        // Monday (2) first, index 0 gives (1+0)%7+1 = 2 and index 6 gives
                        // (1+6)%7+1 = 1, Sunday.
                        Text(
                            weekdays[(firstDayOfWeek - 1 + index) % 7 + 1],
                            modifier = Modifier.weight(1f),
                            textAlign = TextAlign.Center,
                            style = MaterialTheme.typography.labelSmall,
                            color = EchoTheme.colors.textSecondary,
                            maxLines = 1,
                        )
                    }
                }
                // Rebuilt only when the shown month changes, not on every recomposition.
                val grid = remember(month.intValue) { monthGrid(month.intValue, firstDayOfWeek) }
                grid.forEach { week ->
                    Row(Modifier.fillMaxWidth()) {
                        week.forEach { day ->
                            val isCurrent = day == current
                            val isEntry = day != null && day in days
                            val bg = when {
                                isCurrent -> MaterialTheme.colorScheme.primary
                                else -> Color.Transparent
                            }
                            // Only entry days are clickable, so blanks and days without entries
                            // cannot call onPick.
                            Box(
                                modifier = Modifier.weight(1f).aspectRatio(1f).padding(2.dp)
                                    .clip(CircleShape).background(bg)
                                    .clickable(enabled = isEntry) { day?.let(onPick) },
                                contentAlignment = Alignment.Center,
                            ) {
                                if (day != null) {
                                    // Current takes precedence over entry, so a current day with
                                    // an entry still gets white text on the primary circle.
                                    val textColor = when {
                                        isCurrent -> Color.White
                                        isEntry -> MaterialTheme.colorScheme.onSurface
                                        else -> EchoTheme.colors.textSecondary.copy(alpha = 0.45f)
                                    }
                                    // Days with entries are bolded; the rest are normal.
                                    Text(
                                        day.dayOfMonth().toString(),
                                        color = textColor,
                                        fontWeight = if (isEntry) FontWeight.SemiBold else FontWeight.Normal,
                                        style = MaterialTheme.typography.bodyMedium,
                                    )
                                }
                            }
                        }
                    }
                }
            }
        },
    )
}

/**
 * For key 2024060 (day 60 of 2024, Feb 29), this gives 2024*12+1 = 24289.
 */
private fun Int.monthIndex(): Int = calendarOf(this).let { it.get(Calendar.YEAR) * 12 + it.get(Calendar.MONTH) }

private fun Int.dayOfMonth(): Int = calendarOf(this).get(Calendar.DAY_OF_MONTH)

/**
 * clear() drops the present time's fields, so only the year and day of year decide the date. For
 * example, 2024060 splits into year 2024 and day 60.
 */
private fun calendarOf(dayKey: Int): Calendar = Calendar.getInstance().apply {
    clear()
    set(Calendar.YEAR, dayKey / 1000)
    set(Calendar.DAY_OF_YEAR, dayKey % 1000)
}

/**
 * Month index 24289 splits into year 24289/12 = 2024 and month 24289%12 = 1, giving February 1,
 * 2024.
 */
private fun monthTitle(monthIndex: Int): String {
    val calendar = Calendar.getInstance().apply {
        clear()
        set(monthIndex / 12, monthIndex % 12, 1)
    }
    // LLLL asks for the stand-alone month name, which some locales return in lowercase; the next
    // line capitalizes its first character.
    val raw = SimpleDateFormat("LLLL yyyy", Locale.getDefault()).format(calendar.time)
    return raw.replaceFirstChar { it.titlecase(Locale.getDefault()) }
}

/** Rows of 7 cells for the month, padded with nulls so each row is a full week. */
private fun monthGrid(monthIndex: Int, firstDayOfWeek: Int): List<List<Int?>> {
    val calendar = Calendar.getInstance().apply {
        clear()
        set(monthIndex / 12, monthIndex % 12, 1)
    }
    // Blank cells before day 1. If the month starts on a Thursday (5) and weeks begin on Monday
    // (2), this gives (5-2+7)%7 = 3; with Sunday first it gives 4.
    val leading = (calendar.get(Calendar.DAY_OF_WEEK) - firstDayOfWeek + 7) % 7
    val days = calendar.getActualMaximum(Calendar.DAY_OF_MONTH)
    val cells = mutableListOf<Int?>()
    repeat(leading) { cells.add(null) }
    for (day in 1..days) {
        calendar.set(Calendar.DAY_OF_MONTH, day)
        // Each cell holds a day key in the same year*1000+dayOfYear form as days and current, so
        // the equality and membership checks match.
        cells.add(calendar.get(Calendar.YEAR) * 1000 + calendar.get(Calendar.DAY_OF_YEAR))
    }
    // Pads the last week with nulls; for example, 3 blanks plus 29 days gives 32 cells, padded to
    // 35, which makes five rows.
    while (cells.size % 7 != 0) cells.add(null)
    return cells.chunked(7)
}
