/*
 * Runs one gesture's action on one note. It is a function of GestureAction built with the note,
 * the current selection, the active query and the screen's MutableState slots. Some actions act at
 * once, such as open, play, pin, copy, share or queue a transcription. Others only store the note
 * id in a state slot, for the caller to act on.
 */
package ru.galrira.echo.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import ru.galrira.echo.EchoApp
import ru.galrira.echo.audio.Player
import ru.galrira.echo.data.GestureAction
import ru.galrira.echo.data.Note
import ru.galrira.echo.stt.SpeechModel
import ru.galrira.echo.stt.Transcriber

// Runs the action of a gesture on a note.
internal class GestureActionHandler(
    private val onOpenNote: (id: String, query: String) -> Unit,
    private val note: Note,
    private val activeQuery: String,
    private val selected: Set<String>,
    private val app: EchoApp,
    private val context: Context,
    private val activeModel: SpeechModel?,
    private val onOpenSettings: () -> Unit,
    private val picked: MutableState<Set<String>>,
    private val remindFor: MutableState<String?>,
    private val toMove: MutableState<Set<String>?>,
    private val confirmRetranscribe: MutableState<String?>,
    private val toDelete: MutableState<Set<String>?>,
) : (GestureAction) -> Unit {
    override fun invoke(action: GestureAction) {
        when (action) {
            // FOLDER_SWITCH is ignored here, the same as NONE.
            GestureAction.NONE, GestureAction.FOLDER_SWITCH -> Unit
            GestureAction.OPEN -> onOpenNote(note.id, activeQuery)
            // Adds to the existing selection rather than replacing it: with selected {a} and note
            // b, picked becomes {a, b}.
            GestureAction.SELECT -> picked.value = selected + note.id
            GestureAction.PLAY -> if (note.hasAudio) Player.toggle(note.id, app.notes.audioFile(note.id))
            // Toggles the pin: a note with a null pinnedAt gets pinned, and any other note gets
            // unpinned.
            GestureAction.PIN -> app.notes.setPinned(note.id, note.pinnedAt == null)
            GestureAction.REMIND -> remindFor.value = note.id
            GestureAction.MOVE -> toMove.value = setOf(note.id)
            // Blank text is skipped here and in SHARE, so nothing empty is copied or shared.
            GestureAction.COPY -> if (note.text.isNotBlank()) copyText(context, note.text)
            GestureAction.SHARE -> if (note.text.isNotBlank()) shareText(context, note.text)
            GestureAction.TRANSCRIBE ->
                if (note.hasAudio) {
                    // With no active speech model, settings open instead. An edited note is only
                    // flagged in confirmRetranscribe, and only an unedited one is queued at once.
                    if (activeModel == null) {
                        onOpenSettings()
                    } else if (note.edited) {
                        confirmRetranscribe.value = note.id
                    } else {
                        Transcriber.enqueue(note.id)
                    }
                }
            // Move and delete both hand over a one-element set holding this note's id.
            GestureAction.DELETE -> toDelete.value = setOf(note.id)
        }
    }
}
