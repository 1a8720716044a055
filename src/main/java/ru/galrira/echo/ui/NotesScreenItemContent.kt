/*
 * Renders one lazy-list row picked by index: a Day row becomes a day separator, and an Item row
 * becomes a note card inside a swipe container. Shared screen state (selection, player, gesture
 * setup, transcription progress, and the MutableState holders behind the dialogs) is passed in by
 * the caller. That state is handed on both to the remembered handlers and to the card, so all of
 * them read and write the same holders. Swiping is turned off while selection mode is on.
 */
package ru.galrira.echo.ui

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import ru.galrira.echo.EchoApp
import ru.galrira.echo.audio.PlayerState
import ru.galrira.echo.data.GestureConfig
import ru.galrira.echo.stt.SpeechModel
import ru.galrira.echo.stt.TranscribeProgress

@Composable
internal fun LazyItemScope.NotesScreenItemContent(
    items: List<ListRow>,
    context: Context,
    onOpenNote: (String, String) -> Unit,
    activeQuery: String,
    selected: Set<String>,
    app: EchoApp,
    activeModel: SpeechModel?,
    onOpenSettings: () -> Unit,
    selecting: Boolean,
    player: State<PlayerState>,
    calendarFor: MutableState<Int>,
    picked: MutableState<Set<String>>,
    remindFor: MutableState<String?>,
    toMove: MutableState<Set<String>?>,
    confirmRetranscribe: MutableState<String?>,
    toDelete: MutableState<Set<String>?>,
    gestures: State<GestureConfig>,
    progress: State<TranscribeProgress?>,
    i: Int,
) {
    // Looks up the row by index, so i must be within items.
    when (val row = items[i]) {
        is ListRow.Day -> {
            val dayLabel = dayLabel(context, row.time)
            // Remembered per row, so the same object is reused across recompositions until the row
            // itself changes; it is given the shared calendarFor holder.
            val dayCalendar = remember(row) { ShowCalendarForDay(row, calendarFor) }
            DaySeparator(dayLabel, dayCalendar)
        }
        is ListRow.Item -> {
            val note = row.note
            // The action handler is rebuilt only when one of the listed keys changes; the
            // MutableState holders are passed in but are not keys, so the handler keeps the
            // holders it was first built with.
            val act = remember(
                onOpenNote, note, activeQuery, selected, app, context, activeModel, onOpenSettings,
            ) {
                GestureActionHandler(
                    onOpenNote, note, activeQuery, selected, app, context,
                    activeModel, onOpenSettings, picked, remindFor, toMove,
                    confirmRetranscribe, toDelete,
                )
            }
            // Gesture mapping is read through gestures.value here, so this item recomposes when
            // the configuration changes.
            SwipeToAct(
                swipeLeft = gestures.value.swipe,
                swipeRight = gestures.value.swipeRight,
                enabled = !selecting,
                onAct = remember(player, note, app, context, act) {
                    // Recreated whenever act, the note, app, context or the player state object
                    // changes, so the swipe callback never holds an outdated action handler.
                    NoteGestureHandler(
                        note, app, context, act, player,
                    )
                },
                content = {
                    NoteCardContent(
                        note, act, progress, player, selecting, selected, remindFor, activeQuery,
                        gestures, picked, activeModel, confirmRetranscribe, app, toMove, toDelete,
                        onOpenSettings, onOpenNote,
                    )
                },
            )
        }
    }
}
