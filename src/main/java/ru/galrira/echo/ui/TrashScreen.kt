/*
 * Shows the notes whose deletedAt is set, newest deletion first, and lets the user restore one,
 * erase one for good, or erase them all. The list is derived from the repository's notes flow, so
 * every restore or delete call changes that flow and the screen recomposes with the new list. Two
 * pieces of local state drive the confirmation dialogs: a flag for emptying the whole trash and
 * the single note waiting to be erased. Each row works out how many whole days remain before the
 * note is removed automatically.
 */
package ru.galrira.echo.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import ru.galrira.echo.EchoApp
import ru.galrira.echo.R
import ru.galrira.echo.data.Note
import ru.galrira.echo.data.NoteRepository
import ru.galrira.echo.stt.Transcriber
import ru.galrira.echo.ui.theme.EchoTheme

// Цвет элементов «Удалить навсегда».
internal val TrashRed = Color(0xFFE5484D)

/**
 * Корзина: восстановление и окончательное удаление отдельных заметок,
 * а также очистка всей корзины.
 */
@Composable
fun TrashScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    val app = EchoApp.from(context)
    val all by app.notes.notes.collectAsStateWithLifecycle()
    // The filter and sort run again only when the collected list changes. Notes without deletedAt
    // are left out, so the sort key is never null here and the most recently deleted note comes
    // first.
    val trashed = remember(all) {
        all.filter { it.deletedAt != null }.sortedByDescending { it.deletedAt }
    }
    // When true, the dialog below for emptying the whole trash is shown.
    var showEmptyDialog by remember { mutableStateOf(false) }
    // Holds the note whose erase button was tapped; any non-null value shows its confirmation
    // dialog below, and null hides it.
    var eraseOne by remember { mutableStateOf<Note?>(null) }

    Scaffold(
        topBar = {
            BackTopBar(stringResource(R.string.trash_title), onBack) {
                // The empty-trash action appears only when there is something to erase.
                if (trashed.isNotEmpty()) {
                    IconButton(onClick = { showEmptyDialog = true }, content = ComposableSingletonsTrashScreen.emptyTrashIcon)
                }
            }
        },
        containerColor = MaterialTheme.colorScheme.background,
    ) { innerPadding ->
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(innerPadding)
                .verticalScroll(rememberScrollState())
                .padding(top = 8.dp, bottom = 24.dp),
        ) {
            // States how long notes are kept, using the same TRASH_DAYS constant that rows use to
            // count days.
            Hint(stringResource(R.string.trash_retention_note, NoteRepository.TRASH_DAYS))
            if (trashed.isEmpty()) {
                Text(
                    text = stringResource(R.string.trash_empty),
                    style = MaterialTheme.typography.bodyLarge,
                    color = EchoTheme.colors.textSecondary,
                    textAlign = TextAlign.Center,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 96.dp),
                )
            } else {
                // Shows the trash count; the size is passed twice, once to choose the plural form
                // and once as the number shown.
                SectionLabel(
                    pluralStringResource(R.plurals.notes_count, trashed.size, trashed.size),
                )
                OptionGroup {
                    trashed.forEach { note ->
                        TrashedRow(
                            note = note,
                            onRestore = {
                                app.notes.restore(note.id)
                                Transcriber.enqueuePending()
                            },
                            onErase = { eraseOne = note },
                        )
                    }
                }
            }
        }
    }

    // Confirming deletes every note in the list as it stood at the last recomposition, one delete
    // call per id, and then closes the dialog.
    if (showEmptyDialog) {
        AlertDialog(
            onDismissRequest = { showEmptyDialog = false },
            confirmButton = {
                TextButton(onClick = {
                    trashed.forEach { app.notes.delete(it.id) }
                    showEmptyDialog = false
                }, content = ComposableSingletonsTrashScreen.emptyConfirmText)
            },
            dismissButton = {
                TextButton(onClick = { showEmptyDialog = false }, content = ComposableSingletonsTrashScreen.emptyCancelText)
            },
            title = ComposableSingletonsTrashScreen.emptyTitle,
            text = ComposableSingletonsTrashScreen.emptyText,
        )
    }

    // The note is captured when the dialog is built, so confirming deletes exactly that id even if
    // the list changes. Both buttons and dismissal reset the state to null.
    eraseOne?.let { note ->
        AlertDialog(
            onDismissRequest = { eraseOne = null },
            confirmButton = {
                TextButton(onClick = {
                    app.notes.delete(note.id)
                    eraseOne = null
                }, content = ComposableSingletonsTrashScreen.eraseConfirmText)
            },
            dismissButton = {
                TextButton(onClick = { eraseOne = null }, content = ComposableSingletonsTrashScreen.eraseCancelText)
            },
            title = ComposableSingletonsTrashScreen.eraseTitle,
            text = ComposableSingletonsTrashScreen.eraseText,
        )
    }
}

@Composable
private fun TrashedRow(note: Note, onRestore: () -> Unit, onErase: () -> Unit) {
    val context = LocalContext.current
    // Сколько дней осталось до окончательного удаления (от 1 до 30).
    val daysLeft = remember(note.deletedAt) {
        // Whole days are counted by integer division, so a note deleted 2.5 days ago gives 2 and
        // daysLeft is TRASH_DAYS minus 2. A null deletedAt is treated as 0, which makes elapsed
        // huge and daysLeft fall to the lower bound of 1. A deletedAt in the future makes elapsed
        // negative, and the upper bound then caps the result at TRASH_DAYS. Because the value is
        // remembered only by deletedAt, it is not recalculated while the row stays on screen.
        val elapsed = System.currentTimeMillis() - (note.deletedAt ?: 0L)
        (NoteRepository.TRASH_DAYS - (elapsed / 86_400_000L).toInt()).coerceIn(1, NoteRepository.TRASH_DAYS)
    }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 14.dp, top = 10.dp, bottom = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The weight lets the text column take the width left after the two icon buttons.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = "${formatDate(context, note.createdAt)} · ${formatDuration(note.durationMs)}",
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurface,
            )
            // The transcript preview is skipped when the text is blank and is cut to two lines
            // with an ellipsis.
            if (note.text.isNotBlank()) {
                Text(
                    text = note.text,
                    style = MaterialTheme.typography.bodySmall,
                    color = EchoTheme.colors.textSecondary,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.padding(top = 2.dp),
                )
            }
            // daysLeft is passed twice, once to choose the plural form and once as the number
            // shown.
            Text(
                text = pluralStringResource(R.plurals.trash_days_left, daysLeft, daysLeft),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.primary,
                modifier = Modifier.padding(top = 2.dp),
            )
        }
        IconButton(onClick = onRestore, content = ComposableSingletonsTrashScreen.restoreIcon)
        IconButton(onClick = onErase, content = ComposableSingletonsTrashScreen.eraseIcon)
    }
}
