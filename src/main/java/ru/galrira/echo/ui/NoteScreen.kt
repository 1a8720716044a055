/*
 * Shows one note for reading and editing, driven by the app's note list, the shared player state,
 * the transcription progress and the set of installed models, each collected as lifecycle-aware
 * state. The text field edits a local buffer, and the screen counts as dirty while that buffer
 * differs from the stored text. Saving writes the buffer and then runs the rule engine, while
 * cancelling copies the stored text back. While this note is the one playing, the playback
 * position picks the active mark, and the text transformation paints that mark's range behind the
 * query highlight. Leaving, dropping audio and re-transcribing an edited note each go through a
 * confirmation dialog held in local flags.
 */
package ru.galrira.echo.ui

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Context
import android.text.format.DateFormat
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DeleteSweep
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.MicOff
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalViewConfiguration
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import ru.galrira.echo.EchoApp
import ru.galrira.echo.R
import ru.galrira.echo.audio.Player
import ru.galrira.echo.data.NoteStatus
import ru.galrira.echo.data.RuleEngine
import ru.galrira.echo.stt.ModelStore
import ru.galrira.echo.stt.Transcriber
import ru.galrira.echo.ui.theme.EchoTheme
import java.util.Calendar

/**
 * Leaves through onBack when the note is missing or deleted, and removes an empty note with no
 * audio on exit.
 */
@Composable
fun NoteScreen(noteId: String, query: String, onBack: () -> Unit) {
    val context = LocalContext.current
    val app = EchoApp.from(context)
    // The note is looked up by id on every emission of the list, so external edits, status changes
    // and deletion all reach the screen.
    val notes by app.notes.notes.collectAsStateWithLifecycle()
    val note = notes.find { it.id == noteId }
    val playerState by Player.state.collectAsStateWithLifecycle()
    val transcribeProgress by Transcriber.progress.collectAsStateWithLifecycle()
    val installed by ModelStore.installed.collectAsStateWithLifecycle()

    // Keyed on the boolean rather than the note, so the effect fires once when the note vanishes
    // or gets a deletedAt, and not on every other change.
    LaunchedEffect(note == null || note.deletedAt != null) {
        if (note == null || note.deletedAt != null) onBack()
    }
    // Nothing below may read a null note, so the screen draws nothing until the effect above has
    // navigated away.
    if (note == null) return

    // Keyed on noteId so that opening another note starts a fresh buffer, while recompositions of
    // the same note keep what the user typed.
    var text by remember(noteId) { mutableStateOf(note.text) }
    // Runs whenever the stored text changes and copies it into the buffer only when they differ.
    LaunchedEffect(note.text) {
        // изменения текста заметки извне подтягиваем на экран
        if (note.text != text) text = note.text
    }
    // This flag gates the save and cancel actions, the exit dialog, the mark highlight, tap
    // seeking and the audio buttons further down.
    val dirty = text != note.text
    var confirmExit by remember { mutableStateOf(false) }
    // пустая заметка без звука при выходе удаляется
    val deleteIfEmpty: () -> Unit = {
        if (!note.hasAudio && note.text.isBlank() && text.isBlank()) app.notes.delete(noteId)
    }
    // Shared by the system back gesture and the top bar arrow, so both paths get the same
    // unsaved-changes check.
    val back: () -> Unit = {
        if (dirty) {
            confirmExit = true
        } else {
            // The clean exit path drops the note first if it is still empty.
            deleteIfEmpty()
            onBack()
        }
    }
    BackHandler(onBack = back)
    val focusRequester = remember { FocusRequester() }
    // Keyed on noteId so focus is requested once per opened note, and only for a note with no
    // audio and no text, which puts the cursor in the field at once; any exception from
    // requestFocus is swallowed by runCatching.
    LaunchedEffect(noteId) {
        if (!note.hasAudio && note.text.isEmpty()) runCatching { focusRequester.requestFocus() }
    }
    // While a transcription is queued or running, the field is read-only and the drop and
    // transcribe buttons are hidden, so user edits and the transcript cannot race.
    val busy = note.status == NoteStatus.QUEUED || note.status == NoteStatus.TRANSCRIBING
    var confirmRetranscribe by remember { mutableStateOf(false) }
    var confirmDrop by remember { mutableStateOf(false) }
    // Filled by onTextLayout of the field and read by the tap handler, which needs the laid-out
    // text to map a touch to a character.
    val textLayout = remember { mutableStateOf<TextLayoutResult?>(null) }
    val touchSlop = LocalViewConfiguration.current.touchSlop
    // The shared player may hold another note, so position, progress and the pause icon are shown
    // only when it refers to this one.
    val isCurrent = playerState.noteId == note.id

    Column(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)
        .statusBarsPadding().navigationBarsPadding().imePadding()) {
        // Tapping the date title opens the pickers that change createdAt.
        BackTopBar(
            title = formatDate(context, note.createdAt),
            onBack = back,
            onTitleClick = { pickCreatedAt(context, app, noteId, note.createdAt) },
            actions = {
                if (dirty) {
                    // Cancel copies the stored text back into the buffer, which clears dirty.
                    IconButton(onClick = { text = note.text }, content = cancelIcon)
                    IconButton(onClick = { save(app, noteId, text) }, content = saveIcon)
                }
                if (note.edited && !dirty) Icon(Icons.Filled.Edit,
                    stringResource(R.string.note_edited),
                    Modifier.size(18.dp),
                    EchoTheme.colors.textSecondary)
                if (text.isNotBlank() && !dirty) {
                    // Copy and share are offered only for saved, non-blank text, so they always
                    // act on what is stored.
                    IconButton(onClick = { copyText(context, text) }, content = copyIcon)
                    IconButton(onClick = { shareText(context, text) }, content = shareIcon)
                }
            },
        )

        val colors = MaterialTheme.colorScheme
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)) {

            if (note.hasAudio) {
                Row(Modifier.fillMaxWidth()
                    .clip(RoundedCornerShape(20.dp))
                    .background(EchoTheme.colors.bubble)
                    .padding(horizontal = 12.dp, vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically) {
                    // The same toggle both starts this note and pauses or resumes it.
                    Box(Modifier.size(44.dp).clip(CircleShape).background(colors.primary)
                        .clickable { Player.toggle(note.id, app.notes.audioFile(note.id)) },
                        contentAlignment = Alignment.Center) {
                        Icon(if (isCurrent && playerState.playing) Icons.Filled.Pause
                            else Icons.Filled.PlayArrow,
                            stringResource(R.string.play), tint = Color.White)
                    }
                    Column(Modifier.weight(1f).padding(horizontal = 12.dp)) {
                        WaveformView(
                            id = note.id, file = app.notes.audioFile(note.id),
                            progress = if (isCurrent) playerState.fraction else 0f,
                            played = colors.primary,
                            rest = colors.onSurface.copy(alpha = 0.3f),
                            height = 44.dp,
                            onSeek = { fraction ->
                                // если играет не эта заметка, сначала запускаем её
                                if (!isCurrent) Player.toggle(note.id, app.notes.audioFile(note.id))
                                Player.seekTo(fraction)
                            },
                        )
                    }
                    // When this note is loaded the label shows position and total, otherwise only
                    // the total duration.
                    Text(
                        if (isCurrent) "${formatDuration(playerState.positionMs.toLong())} / " +
                            formatDuration(note.durationMs)
                        else formatDuration(note.durationMs),
                        color = colors.onSurface,
                        style = MaterialTheme.typography.labelMedium)
                }
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically) {
                    // Skips back 10 000 ms; if another note is loaded, this one is toggled on
                    // first so the skip applies to it.
                    IconButton(onClick = {
                        if (!isCurrent) Player.toggle(note.id, app.notes.audioFile(note.id))
                        Player.skip(-10_000)
                    }, content = replay10Icon)
                    TextButton(onClick = { Player.cycleSpeed() }) {
                        val s = playerState.speed
                        // Whole speeds drop the fraction and others keep it, so 1.0 reads "1×" and
                        // 1.5 reads "1.5×".
                        val label = if (s == s.toInt().toFloat()) s.toInt().toString() else "$s"
                        Text("$label×", style = MaterialTheme.typography.titleMedium)
                    }
                    IconButton(onClick = {
                        if (!isCurrent) Player.toggle(note.id, app.notes.audioFile(note.id))
                        Player.skip(10_000)
                    }, content = forward10Icon)
                }
            } else {
                Row(
                    Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(20.dp))
                        .background(EchoTheme.colors.bubble)
                        .padding(horizontal = 16.dp, vertical = 14.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(
                        Icons.Filled.MicOff, null,
                        tint = EchoTheme.colors.textSecondary,
                    )
                    // A duration of zero selects the text-only label; a note with a duration but
                    // no audio gets the other one.
                    Text(
                        stringResource(if (note.durationMs == 0L) R.string.note_text_only
                        else R.string.note_no_audio),
                        modifier = Modifier.padding(start = 12.dp),
                        color = EchoTheme.colors.textSecondary,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            }
            // Progress left over from another note's job is ignored and shows as 0 here.
            if (note.status == NoteStatus.TRANSCRIBING) {
                LinearProgressIndicator(
                    progress = {
                        transcribeProgress?.takeIf { it.noteId == note.id }?.fraction ?: 0f
                    },
                    modifier = Modifier.fillMaxWidth(),
                )
                Text(stringResource(R.string.status_transcribing),
                    color = EchoTheme.colors.textSecondary,
                    style = MaterialTheme.typography.bodyMedium)
            } else if (note.status == NoteStatus.QUEUED) {
                Text(stringResource(R.string.status_queued),
                    color = EchoTheme.colors.textSecondary,
                    style = MaterialTheme.typography.bodyMedium)
            }

            val highlightColor = colors.primary.copy(alpha = 0.35f)
            // The remember keys cover the inputs that are not snapshot state, and derivedStateOf
            // tracks the player position inside. The value therefore changes only when a different
            // mark becomes active, not on every position tick. With marks at 0–2000 ms and
            // 2000–4500 ms, position 2000 falls into the second, because the upper bound is
            // exclusive.
            val currentMark = remember(note.marks, isCurrent, dirty) {
                derivedStateOf {
                    // Marks are not highlighted while the buffer is dirty, because their character
                    // ranges may no longer match the edited text.
                    if (isCurrent && !dirty) {
                        note.marks.find {
                            val position = playerState.positionMs
                            it.fromMs <= position && position < it.toMs
                        }
                    } else null
                }
            }
            val markColor = colors.primary.copy(alpha = 0.18f)
            // Rebuilt only when the query, a colour or the active mark changes, not on each
            // playback tick.
            val visualTransformation = remember(query, highlightColor, currentMark.value, markColor) {
                VisualTransformation { input ->
                    val base = highlighted(input.text, query, highlightColor)
                    // активную метку дополнительно подсвечиваем фоном
                    val annotated = currentMark.value?.let { mark ->
                        if (mark.end <= input.text.length) {
                            buildAnnotatedString {
                                append(base)
                                addStyle(SpanStyle(background = markColor),
                                    mark.start, mark.end)
                            }
                        } else base
                    } ?: base
                    // Identity mapping holds because both layers only add styles and never change
                    // the length of the text.
                    TransformedText(annotated, OffsetMapping.Identity)
                }
            }
            // The gesture loop is keyed on marks, dirty and hasAudio. SeekByTapHandler returns at once
            // when there is no audio or the text has unsaved edits, so taps then only move the cursor.
            val seekByTap = Modifier.pointerInput(note.marks, dirty, note.hasAudio,
                block = SeekByTapHandler(note, dirty, touchSlop, app, textLayout))
            Box(
                Modifier.fillMaxWidth().heightIn(min = 160.dp),
            ) {
                // The hint is drawn under the field only while the buffer is empty, since
                // BasicTextField has no placeholder of its own.
                if (text.isEmpty()) Text(stringResource(R.string.note_text_hint),
                    color = EchoTheme.colors.textSecondary,
                    style = MaterialTheme.typography.bodyLarge)
                BasicTextField(
                    value = text,
                    onValueChange = { text = it },
                    modifier = Modifier.fillMaxWidth().focusRequester(focusRequester).then(seekByTap),
                    readOnly = busy,
                    textStyle = MaterialTheme.typography.bodyLarge.copy(color = colors.onSurface),
                    keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Sentences, autoCorrectEnabled = true),
                    onTextLayout = { textLayout.value = it },
                    visualTransformation = visualTransformation,
                    cursorBrush = SolidColor(colors.primary),
                )
            }

            // Dropping audio is offered only for a finished, saved, non-blank transcript, so the
            // text is never left as the note's only content before it exists. The label shows the
            // current audio file size.
            if (note.hasAudio && !busy && !dirty && note.status == NoteStatus.DONE && text.isNotBlank()) {
                TextButton(onClick = { confirmDrop = true }) {
                    Icon(Icons.Filled.DeleteSweep, null, Modifier.size(18.dp))
                    Text(stringResource(R.string.drop_audio, formatSize(context, app.notes.audioFile(note.id).length())),
                        modifier = Modifier.padding(start = 8.dp))
                }
            }
            // Needs at least one installed model and an active one. An edited note asks for
            // confirmation first; an unedited one is queued at once.
            if (note.hasAudio && !busy && !dirty && installed.isNotEmpty() && ModelStore.active() != null) {
                TextButton(onClick = {
                    if (note.edited) confirmRetranscribe = true else Transcriber.enqueue(note.id)
                }) {
                    // The label switches to the repeat wording once a transcript has been
                    // produced.
                    Text(stringResource(if (note.status == NoteStatus.DONE) R.string.transcribe_again else R.string.transcribe))
                }
            }
        }

        // The bottom bar repeats cancel and save and is disabled unless there are unsaved edits.
        Row(Modifier.fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 8.dp), horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top) {
            OutlinedButton(
                onClick = { text = note.text },
                modifier = Modifier.weight(1f),
                enabled = dirty,
                content = cancelOutlinedButtonContent,
            )
            Button(
                onClick = { save(app, noteId, text) },
                modifier = Modifier.weight(1f),
                enabled = dirty,
                content = saveButtonContent,
            )
        }
    }

    // Save writes the buffer and leaves, and discard leaves without saving but still removes a
    // note that stays empty.
    if (confirmExit) AlertDialog(onDismissRequest = { confirmExit = false },
        confirmButton = { TextButton(onClick = {
            confirmExit = false
            save(app, noteId, text)
            onBack()
        }, content = saveTextButtonContent) },
        dismissButton = { TextButton(onClick = {
            confirmExit = false
            deleteIfEmpty()
            onBack()
        }, content = discardTextButtonContent) },
        title = unsavedTitleText,
        text = unsavedBodyText)

    // If this note is loaded in the player it is stopped before its audio file is dropped.
    if (confirmDrop) AlertDialog(onDismissRequest = { confirmDrop = false },
        confirmButton = { TextButton(onClick = {
            confirmDrop = false
            if (playerState.noteId == note.id) Player.stop()
            app.notes.dropAudio(note.id)
        }, content = deleteTextButtonContent) },
        dismissButton = { TextButton(onClick = { confirmDrop = false },
            content = cancelTextButtonContent) },
        title = dropAudioTitleText,
        text = dropAudioBodyText)

    // Confirming re-queues transcription; dismissing only clears the flag.
    if (confirmRetranscribe) {
        RetranscribeDialog(
            onConfirm = {
                confirmRetranscribe = false
                Transcriber.enqueue(note.id)
            },
            onDismiss = { confirmRetranscribe = false },
        )
    }
}

/**
 * The rule engine runs after the new text is stored, so any rules it applies see the saved text.
 */
private fun save(app: EchoApp, id: String, text: String) {
    app.notes.setText(id, text)
    RuleEngine.apply(app, id)
}

/**
 * Opens a date picker and then a time picker, both seeded from the current createdAt, and stores
 * the result only after both are confirmed. Calendar months are zero-based, so the month value
 * goes through unchanged. Seconds and milliseconds are zeroed, so picking 14:30 stores exactly
 * 14:30:00.000 local time.
 */
private fun pickCreatedAt(context: Context, app: EchoApp, noteId: String, createdAt: Long) {
    val cal = Calendar.getInstance().apply { timeInMillis = createdAt }
    DatePickerDialog(context, { _, y, m, d ->
        TimePickerDialog(context, { _, h, min ->
            val picked = Calendar.getInstance().apply {
                set(y, m, d, h, min, 0); set(Calendar.MILLISECOND, 0)
            }
            app.notes.setCreatedAt(noteId, picked.timeInMillis)
        },
            cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE),
            DateFormat.is24HourFormat(context)).show()
    }, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH)).show()
}
