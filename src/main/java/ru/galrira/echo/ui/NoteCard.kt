package ru.galrira.echo.ui

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import ru.galrira.echo.EchoApp
import ru.galrira.echo.R
import ru.galrira.echo.audio.PlayerState
import ru.galrira.echo.data.Note
import ru.galrira.echo.data.NoteStatus
import ru.galrira.echo.ui.glass.GlassMenu
import ru.galrira.echo.ui.theme.EchoTheme
import ru.galrira.echo.ui.theme.LocalBubbleGradient
import ru.galrira.echo.ui.theme.bubbleBrush

private val BubbleShape = RoundedCornerShape(topStart = 18.dp, topEnd = 18.dp, bottomEnd = 6.dp, bottomStart = 18.dp)

/**
 * A note in the list: the bubble with play button, waveform and duration, the text (matches of
 * [query] highlighted) or its status, transcription [progress], time and the menu. While
 * [selecting], taps and long presses pick the note instead of running the gesture actions.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun NoteCard(
    note: Note,
    progress: Float?,
    player: PlayerState?,
    canTranscribe: Boolean,
    selecting: Boolean,
    selected: Boolean,
    onPick: () -> Unit,
    query: String,
    onAction: () -> Unit,
    onDoubleTap: (() -> Unit)?,
    onLongPress: () -> Unit,
    onPrimary: () -> Unit,
    onTranscribe: () -> Unit,
    onPin: () -> Unit,
    onRemind: () -> Unit,
    onMove: () -> Unit,
    onDelete: () -> Unit,
    onOpen: () -> Unit,
    onDone: () -> Unit,
) {
    val context = LocalContext.current
    val colors = MaterialTheme.colorScheme
    var menuOpen by remember { mutableStateOf(false) }
    // The player state only while it is on this note.
    val current = player?.takeIf { it.noteId == note.id }
    val busy = note.status == NoteStatus.QUEUED || note.status == NoteStatus.TRANSCRIBING
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (selecting) Checkbox(checked = selected, onCheckedChange = { onPick() })
        // The menu anchors to this Box, that is to the whole bubble.
        Box(Modifier.weight(1f)) {
            Column(
                Modifier
                    .fillMaxWidth()
                    .clip(BubbleShape)
                    .background(bubbleBrush(LocalBubbleGradient.current, EchoTheme.colors.bubble))
                    .combinedClickable(
                        onClick = if (selecting) onPick else onAction,
                        onDoubleClick = if (selecting) null else onDoubleTap,
                        onLongClick = if (selecting) onPick else onLongPress,
                    )
                    .padding(start = 12.dp, top = 10.dp, end = 4.dp, bottom = 4.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                if (note.hasAudio) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Box(
                            Modifier.size(36.dp).clip(CircleShape).background(colors.primary)
                                .clickable(onClick = onPrimary),
                            contentAlignment = Alignment.Center,
                        ) {
                            Icon(
                                if (current?.playing == true) Icons.Filled.Pause else Icons.Filled.PlayArrow,
                                stringResource(R.string.play), tint = Color.White,
                            )
                        }
                        WaveformView(
                            id = note.id,
                            file = EchoApp.from(context).notes.audioFile(note.id),
                            progress = current?.fraction ?: 0f,
                            played = colors.primary,
                            rest = colors.onSurface.copy(alpha = 0.3f),
                            modifier = Modifier.weight(1f).padding(horizontal = 10.dp),
                        )
                        // While this note plays, the position is shown instead of the length.
                        Text(
                            formatDuration(current?.positionMs?.toLong() ?: note.durationMs),
                            modifier = Modifier.padding(end = 8.dp),
                            color = EchoTheme.colors.textSecondary,
                            style = MaterialTheme.typography.labelMedium,
                        )
                    }
                }
                if (progress != null) {
                    LinearProgressIndicator(progress = { progress }, modifier = Modifier.fillMaxWidth().padding(end = 8.dp))
                }
                if (note.text.isNotBlank()) {
                    Text(
                        highlighted(note.text, query, colors.primary),
                        modifier = Modifier.padding(end = 8.dp),
                        color = if (note.done) EchoTheme.colors.textSecondary else colors.onSurface,
                        style = MaterialTheme.typography.bodyLarge,
                        textDecoration = if (note.done) TextDecoration.LineThrough else null,
                    )
                } else if (note.hasAudio) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            stringResource(
                                when {
                                    note.status == NoteStatus.TRANSCRIBING -> R.string.status_transcribing
                                    note.status == NoteStatus.QUEUED -> R.string.status_queued
                                    note.failed -> R.string.status_failed
                                    note.status == NoteStatus.DONE -> R.string.status_no_speech
                                    else -> R.string.status_audio_only
                                },
                            ),
                            color = EchoTheme.colors.textSecondary,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                        // A note never transcribed can be sent to the model from here.
                        if (note.status == NoteStatus.NEW && canTranscribe) {
                            TextButton(onClick = onTranscribe) { Text(stringResource(R.string.transcribe)) }
                        }
                    }
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    if (note.pinnedAt != null) {
                        Icon(EchoIcons.pin, stringResource(R.string.pin), Modifier.size(14.dp), EchoTheme.colors.textSecondary)
                    }
                    if (note.remindAt != null) {
                        Icon(EchoIcons.remind, stringResource(R.string.remind), Modifier.size(14.dp), EchoTheme.colors.textSecondary)
                    }
                    Text(
                        buildString {
                            append(formatTime(context, note.createdAt))
                            if (!note.hasAudio) {
                                append(" · ")
                                append(
                                    context.getString(
                                        if (note.durationMs == 0L) R.string.note_text_only_short
                                        else R.string.note_no_audio_short,
                                    ),
                                )
                            }
                        },
                        modifier = Modifier.weight(1f).padding(start = 4.dp),
                        color = EchoTheme.colors.textSecondary,
                        style = MaterialTheme.typography.labelSmall,
                    )
                    IconButton(onClick = { menuOpen = true }, modifier = Modifier.size(32.dp)) {
                        Icon(
                            Icons.Filled.MoreVert, stringResource(R.string.more),
                            Modifier.size(18.dp), EchoTheme.colors.textSecondary,
                        )
                    }
                }
            }
            GlassMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                DropdownMenuItem(
                    text = editMenuText, leadingIcon = editMenuIcon,
                    onClick = { menuOpen = false; onOpen() },
                )
                DropdownMenuItem(
                    text = { Text(stringResource(if (note.done) R.string.undone else R.string.done)) },
                    leadingIcon = taskMenuIcon,
                    onClick = { menuOpen = false; onDone() },
                )
                // Blank text is neither copied nor shared.
                if (note.text.isNotBlank()) {
                    DropdownMenuItem(
                        text = copyMenuText, leadingIcon = copyMenuIcon,
                        onClick = { menuOpen = false; copyText(context, note.text) },
                    )
                    DropdownMenuItem(
                        text = shareMenuText, leadingIcon = shareMenuIcon,
                        onClick = { menuOpen = false; shareText(context, note.text) },
                    )
                }
                if (note.hasAudio && !busy) {
                    DropdownMenuItem(
                        text = {
                            Text(stringResource(if (note.status == NoteStatus.DONE) R.string.transcribe_again else R.string.transcribe))
                        },
                        leadingIcon = transcribeMenuIcon,
                        onClick = { menuOpen = false; onTranscribe() },
                    )
                }
                DropdownMenuItem(
                    text = { Text(stringResource(if (note.pinnedAt == null) R.string.pin else R.string.unpin)) },
                    leadingIcon = pinMenuIcon,
                    onClick = { menuOpen = false; onPin() },
                )
                DropdownMenuItem(
                    text = remindMenuText, leadingIcon = remindMenuIcon,
                    onClick = { menuOpen = false; onRemind() },
                )
                DropdownMenuItem(
                    text = moveMenuText, leadingIcon = moveMenuIcon,
                    onClick = { menuOpen = false; onMove() },
                )
                DropdownMenuItem(
                    text = deleteMenuText, leadingIcon = deleteMenuIcon,
                    onClick = { menuOpen = false; onDelete() },
                )
            }
        }
    }
}
