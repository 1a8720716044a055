package ru.galrira.echo.ui

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Context
import android.text.format.DateFormat
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import java.util.Calendar
import ru.galrira.echo.EchoApp
import ru.galrira.echo.R
import ru.galrira.echo.data.Note
import ru.galrira.echo.data.Repeat
import ru.galrira.echo.remind.Reminders
import ru.galrira.echo.ui.theme.EchoTheme

/**
 * The bar of pinned notes above the list: shows the first of [pinned] (newest pin first), opens it
 * on tap; the list button opens all of them. [pinned] must not be empty.
 */
@Composable
internal fun PinnedBar(pinned: List<Note>, onOpen: (id: String) -> Unit, onShowAll: () -> Unit) {
    val first = pinned.first()
    Row(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(EchoTheme.colors.surfaceElevated)
            .clickable { onOpen(first.id) }
            .padding(start = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(EchoIcons.pin, null, Modifier.size(18.dp), tint = MaterialTheme.colorScheme.primary)
        Column(Modifier.weight(1f).padding(horizontal = 10.dp, vertical = 6.dp)) {
            Text(
                if (pinned.size == 1) stringResource(R.string.pinned_one)
                else stringResource(R.string.pinned_count, pinned.size),
                color = MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.labelMedium,
            )
            Text(
                pinnedText(first),
                color = MaterialTheme.colorScheme.onSurface,
                style = MaterialTheme.typography.bodyMedium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        IconButton(onClick = onShowAll, content = ComposableSingletonsPinned.showAllIcon)
    }
}

/** All pinned notes: a tap opens one, the cross unpins it. */
@Composable
internal fun PinnedListDialog(pinned: List<Note>, onOpen: (id: String) -> Unit, onDismiss: () -> Unit) {
    val app = EchoApp.from(LocalContext.current)
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss, content = ComposableSingletonsPinned.listCloseText) },
        title = ComposableSingletonsPinned.listTitle,
        text = {
            LazyColumn(Modifier.heightIn(max = 420.dp)) {
                items(pinned, key = { it.id }) { note ->
                    Row(
                        Modifier.fillMaxWidth().clickable { onOpen(note.id) },
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(
                            pinnedText(note),
                            modifier = Modifier.weight(1f).padding(vertical = 10.dp),
                            style = MaterialTheme.typography.bodyLarge,
                            maxLines = 2,
                            overflow = TextOverflow.Ellipsis,
                        )
                        IconButton(
                            onClick = { app.notes.setPinned(note.id, false) },
                            content = ComposableSingletonsPinned.unpinIcon,
                        )
                    }
                }
            }
        },
    )
}

/**
 * Reminder for [note]: a preset or a picked date and time, with the chosen repeat; "clear" removes
 * the reminder. Each choice is stored with notes.setReminder, alarms follow through Reminders.sync.
 */
@Composable
internal fun RemindDialog(note: Note, onDismiss: () -> Unit) {
    val context = LocalContext.current
    val app = EchoApp.from(context)
    var repeat by remember { mutableStateOf(note.remindRepeat) }
    val set: (Long?) -> Unit = { at ->
        app.notes.setReminder(note.id, at, if (at == null) Repeat.NONE else repeat)
        Reminders.sync(context)
        onDismiss()
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = ComposableSingletonsPinned.remindTitle,
        text = {
            Column {
                note.remindAt?.let {
                    Text(
                        stringResource(R.string.reminder_set_for, formatDate(context, it)),
                        modifier = Modifier.padding(bottom = 8.dp),
                        color = EchoTheme.colors.textSecondary,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
                PresetRow(stringResource(R.string.reminder_hour)) {
                    set(System.currentTimeMillis() + 3_600_000L)
                }
                PresetRow(stringResource(R.string.reminder_evening)) { set(nextAt(19)) }
                PresetRow(stringResource(R.string.reminder_morning)) { set(nextAt(9)) }
                PresetRow(stringResource(R.string.reminder_custom)) {
                    pickDateTime(context, note.remindAt ?: System.currentTimeMillis()) { set(it) }
                }
                FlowRow(
                    Modifier.padding(top = 8.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    Repeat.entries.forEach { r ->
                        FilterChip(
                            selected = repeat == r,
                            onClick = { repeat = r },
                            label = { Text(stringResource(repeatLabel(r))) },
                        )
                    }
                }
            }
        },
        // Clearing is offered only while a reminder is set.
        confirmButton = {
            if (note.remindAt != null) {
                TextButton(onClick = { set(null) }, content = ComposableSingletonsPinned.remindClearText)
            }
        },
        dismissButton = { TextButton(onClick = onDismiss, content = ComposableSingletonsPinned.remindCancelText) },
    )
}

@Composable
private fun PresetRow(label: String, onClick: () -> Unit) {
    Text(
        label,
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 12.dp),
        color = MaterialTheme.colorScheme.onSurface,
        style = MaterialTheme.typography.bodyLarge,
    )
}

/** The text of a pinned note, or the "voice note" label when it has none. */
@Composable
private fun pinnedText(note: Note): String = note.text.ifBlank { stringResource(R.string.pinned_audio) }

private fun repeatLabel(repeat: Repeat): Int = when (repeat) {
    Repeat.NONE -> R.string.repeat_none
    Repeat.DAILY -> R.string.repeat_daily
    Repeat.WEEKLY -> R.string.repeat_weekly
    Repeat.MONTHLY -> R.string.repeat_monthly
}

/** The next [hour]:00 after now: today's if it is still ahead, else tomorrow's. */
private fun nextAt(hour: Int): Long {
    val now = System.currentTimeMillis()
    val c = Calendar.getInstance().apply {
        timeInMillis = now
        set(Calendar.HOUR_OF_DAY, hour)
        set(Calendar.MINUTE, 0)
        set(Calendar.SECOND, 0)
        set(Calendar.MILLISECOND, 0)
        if (timeInMillis <= now) add(Calendar.DAY_OF_YEAR, 1)
    }
    return c.timeInMillis
}

/** A date picker, then a time picker, starting at [from]; dismissing either picks nothing. */
private fun pickDateTime(context: Context, from: Long, onPick: (Long) -> Unit) {
    val cal = Calendar.getInstance().apply { timeInMillis = from }
    DatePickerDialog(context, { _, y, m, d ->
        TimePickerDialog(context, { _, h, min ->
            val picked = Calendar.getInstance().apply {
                set(y, m, d, h, min, 0); set(Calendar.MILLISECOND, 0)
            }
            onPick(picked.timeInMillis)
        },
            cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE),
            DateFormat.is24HourFormat(context)).show()
    }, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH)).show()
}
