/*
 * Draws one note row by handing a NoteCard the note's data and a set of callbacks. Each callback
 * is a small action object wrapped in remember, with the values it captures as keys, so a
 * recomposition with the same inputs reuses the same instance. Transcription progress comes from
 * shared state and appears only on the note it belongs to. The selection, reminder, move, delete
 * and retranscribe callbacks write into the MutableState slots passed in from the screen.
 */
package ru.galrira.echo.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import ru.galrira.echo.EchoApp
import ru.galrira.echo.audio.PlayerState
import ru.galrira.echo.data.GestureAction
import ru.galrira.echo.data.GestureConfig
import ru.galrira.echo.data.Note
import ru.galrira.echo.stt.SpeechModel
import ru.galrira.echo.stt.TranscribeProgress

// One note row of NotesScreen: a NoteCard wired to the note's actions, each remembered against what it captures.
@Composable
internal fun NoteCardContent(
    note: Note,
    act: (GestureAction) -> Unit,
    transcribeProgress: State<TranscribeProgress?>,
    player: State<PlayerState?>,
    selecting: Boolean,
    selected: Set<String>,
    remindFor: MutableState<String?>,
    activeQuery: String,
    gestures: State<GestureConfig>,
    picked: MutableState<Set<String>>,
    activeModel: SpeechModel?,
    confirmRetranscribe: MutableState<String?>,
    app: EchoApp,
    toMove: MutableState<Set<String>?>,
    toDelete: MutableState<Set<String>?>,
    onOpenSettings: () -> Unit,
    onOpenNote: (id: String, query: String) -> Unit,
) {
    // Transcription progress is shown only on the note being transcribed.
    val progress = transcribeProgress.value?.takeIf { it.noteId == note.id }?.fraction
    @Suppress("ComposeRememberParameterOrdering", "ComposeUnstableCollections")
    NoteCard(
        note = note,
        progress = progress,
        player = player.value,
        canTranscribe = activeModel != null,
        selecting = selecting,
        selected = note.id in selected,
        onPick = remember(selected, note) { TogglePickedAction(selected, note, picked) },
        query = activeQuery,
        // Gestures run the action configured for them; double-tap is left out when it is set to NONE.
        onAction = remember(act, gestures) { TapAction(act, gestures) },
        onDoubleTap = if (gestures.value.doubleTap != GestureAction.NONE) {
            // Because this remember sits inside the branch, it runs only while doubleTap is set to
            // an action. When the setting switches to NONE, the card gets null and no double-tap
            // handler at all.
            remember(act, gestures) { DoubleTapAction(act, gestures) }
        } else {
            null
        },
        onLongPress = remember(act, gestures) { LongPressAction(act, gestures) },
        onPrimary = remember(note, app) { ToggleAudioAction(note, app) },
        onTranscribe = remember(activeModel, onOpenSettings, note) {
            // The MutableState holders, such as confirmRetranscribe here and remindFor, toMove and
            // toDelete below, are captured but are not keys. Each action keeps the holder it was
            // built with until a keyed value, such as the note, changes.
            RetranscribeAction(activeModel, onOpenSettings, note, confirmRetranscribe)
        },
        onPin = remember(app, note) { TogglePinnedAction(app, note) },
        onRemind = remember(note) { RemindAction(note, remindFor) },
        onMove = remember(note) { MarkForMove(note, toMove) },
        onDelete = remember(note) { MarkForDelete(note, toDelete) },
        onOpen = remember(onOpenNote, note, activeQuery) { OpenNoteAction(onOpenNote, note, activeQuery) },
        onDone = remember(app, note) { ToggleDoneAction(app, note) },
    )
}
