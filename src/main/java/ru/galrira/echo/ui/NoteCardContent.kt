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
    progressDelegate: State<TranscribeProgress?>,
    playerDelegate: State<PlayerState?>,
    selecting: Boolean,
    selected: Set<String>,
    remindForDelegate: MutableState<String?>,
    activeQuery: String,
    gesturesDelegate: State<GestureConfig>,
    pickedDelegate: MutableState<Set<String>>,
    activeModel: SpeechModel?,
    confirmRetranscribeDelegate: MutableState<String?>,
    app: EchoApp,
    toMoveDelegate: MutableState<Set<String>?>,
    toDeleteDelegate: MutableState<Set<String>?>,
    onOpenSettings: () -> Unit,
    onOpenNote: (id: String, query: String) -> Unit,
) {
    // Transcription progress is shown only on the note being transcribed.
    val progress = progressDelegate.value?.takeIf { it.noteId == note.id }?.fraction
    // Each action is remembered so NoteCard gets the same lambda until a key changes. onPick
    // captures selected, so it is rebuilt whenever the selection changes.
    @Suppress("ComposeRememberParameterOrdering", "ComposeUnstableCollections")
    NoteCard(
        note = note,
        progress = progress,
        player = playerDelegate.value,
        canTranscribe = activeModel != null,
        selecting = selecting,
        selected = note.id in selected,
        onPick = remember(selected, note) { pickAction(selected, note, pickedDelegate) },
        query = activeQuery,
        // Gestures run the action configured for them; double-tap is left out when it is set to NONE.
        onAction = remember(act, gesturesDelegate) { tapAction(act, gesturesDelegate) },
        onDoubleTap = if (gesturesDelegate.value.doubleTap != GestureAction.NONE) {
            // This remember sits in one branch only, so its lambda is dropped when double-tap is
            // set to NONE and built anew when it is set back.
            remember(act, gesturesDelegate) { doubleTapAction(act, gesturesDelegate) }
        } else {
            null
        },
        onLongPress = remember(act, gesturesDelegate) { longPressAction(act, gesturesDelegate) },
        onPrimary = remember(note, app) { primaryAction(note, app) },
        onTranscribe = remember(activeModel, onOpenSettings, note) {
            // Keyed on activeModel, so this is rebuilt when a model is set or cleared.
            transcribeAction(activeModel, onOpenSettings, note, confirmRetranscribeDelegate)
        },
        onExport = remember(app, note) { exportAction(app, note) },
        onRemind = remember(note) { remindAction(note, remindForDelegate) },
        onMove = remember(note) { moveAction(note, toMoveDelegate) },
        onDelete = remember(note) { deleteAction(note, toDeleteDelegate) },
        onOpen = remember(onOpenNote, note, activeQuery) { openAction(onOpenNote, note, activeQuery) },
        onCopy = remember(app, note) { copyAction(app, note) },
    )
}
