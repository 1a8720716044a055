package ru.galrira.echo.ui

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import ru.galrira.echo.EchoApp
import ru.galrira.echo.data.Note
import ru.galrira.echo.stt.SpeechModel

/**
 * Draws the list row at an index, either a day separator or a swipeable note.
 */
internal class NotesScreenItemContent(
    private val items: List<ListRow>,
    private val context: Context,
    private val onOpenNote: (Long, String) -> Unit,
    private val activeQuery: String,
    private val selected: Set<Long>,
    private val app: EchoApp,
    private val activeModel: SpeechModel?,
    private val onOpenSettings: () -> Unit,
    private val selecting: Boolean,
    private val player: State<EchoPlayer?>,
    private val calendarFor: MutableState<Long?>,
    private val picked: MutableState<PickState?>,
    private val remindFor: MutableState<Long?>,
    private val toMove: MutableState<Long?>,
    private val confirmRetranscribe: MutableState<Note?>,
    private val toDelete: MutableState<List<Note>?>,
    private val gestures: State<GesturePrefs>,
    private val progress: State<Map<Long, Int>>,
) : (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, i: Int) {
        when (val row = items[i]) {
            is ListRow.Day -> {
                val dayLabel = dayLabel(context, row.time)
                // Keyed on the row only, so a new calendarFor holder does not rebuild the action.
                val dayCalendar = remember(row) { DayCalendarAction(row, calendarFor) }
                DaySeparator(dayLabel, dayCalendar)
            }
            is ListRow.Item -> {
                val note = row.note
                // The action is rebuilt only when one of these keys changes. The state holders
                // passed after them are not keys.
                val act = remember(
                    onOpenNote, note, activeQuery, selected, app, context, activeModel, onOpenSettings,
                ) {
                    ItemActAction(
                        onOpenNote, note, activeQuery, selected, app, context,
                        activeModel, onOpenSettings, picked, remindFor, toMove,
                        confirmRetranscribe, toDelete,
                    )
                }
                SwipeToAct(
                    swipeLeft = gestures.value.swipe,
                    swipeRight = gestures.value.swipeRight,
                    enabled = !selecting,
                    onAct = remember(player, note, app, context, act) {
                        ItemSwipeAction(
                            player, note, app, context, act,
                        )
                    },
                    content = ItemSwipeContent(
                        note, selected, selecting, gestures, activeQuery, activeModel,
                        act, onOpenNote, progress, app, player, onOpenSettings,
                        picked, confirmRetranscribe, remindFor, toMove, toDelete,
                    ),
                )
            }
        }
    }
}
