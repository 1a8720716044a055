/*
 * Builds the screen for assigning actions to note gestures: one row per NoteGesture shows its
 * current action, and a dialog lets the user pick a new one. Assignments are read from the app's
 * settings as lifecycle-aware state and written back through setGesture. The rows and the radio
 * selection refresh when that state emits the stored value. A single nullable choosing state links
 * the two parts: a row click sets it, and the dialog exists only while it is non-null. The private
 * helpers map enum values to string resources and decide which actions each gesture may offer.
 */
package ru.galrira.echo.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import ru.galrira.echo.EchoApp
import ru.galrira.echo.R
import ru.galrira.echo.data.GestureAction
import ru.galrira.echo.data.NoteGesture
import ru.galrira.echo.ui.theme.EchoTheme

/**
 * This is an exhaustive when expression with no else branch, so adding a GestureAction entry
 * breaks compilation until a label is mapped here.
 */
private fun gestureActionLabel(action: GestureAction): Int = when (action) {
    GestureAction.NONE -> R.string.action_none
    GestureAction.OPEN -> R.string.action_open
    GestureAction.SELECT -> R.string.action_select
    GestureAction.PLAY -> R.string.action_play
    GestureAction.PIN -> R.string.action_pin
    GestureAction.REMIND -> R.string.action_remind
    GestureAction.MOVE -> R.string.action_move
    GestureAction.COPY -> R.string.action_copy
    GestureAction.SHARE -> R.string.action_share
    GestureAction.TRANSCRIBE -> R.string.action_transcribe
    GestureAction.DELETE -> R.string.action_delete
    GestureAction.FOLDER_SWITCH -> R.string.action_folder_switch
}

/**
 * This is the same exhaustive mapping for gestures. It supplies both the row title and the dialog
 * title.
 */
private fun gestureTitle(gesture: NoteGesture): Int = when (gesture) {
    NoteGesture.TAP -> R.string.gesture_tap
    NoteGesture.DOUBLE_TAP -> R.string.gesture_double
    NoteGesture.SWIPE -> R.string.gesture_swipe
    NoteGesture.SWIPE_RIGHT -> R.string.gesture_swipe_right
    NoteGesture.LONG_PRESS -> R.string.gesture_long
}

/** Жесты свайпа допускают переключение папок; не-свайпы — нет. */
private fun actionsFor(gesture: NoteGesture): List<GestureAction> =
    GestureAction.entries.filter { action ->
        val swipe = gesture == NoteGesture.SWIPE || gesture == NoteGesture.SWIPE_RIGHT
        // Both swipe gestures keep every action. TAP, DOUBLE_TAP and LONG_PRESS lose only
        // FOLDER_SWITCH, so TAP gets the other eleven entries in declaration order.
        swipe || action != GestureAction.FOLDER_SWITCH
    }

/**
 * Назначение действий жестам на заметке: строка «жест → выбранное действие»,
 * по тапу — выбор действия.
 */
@Composable
fun SettingsGesturesScreen(onBack: () -> Unit) {
    // One settings instance serves both the reads (gestures) and the writes (setGesture in the
    // dialog).
    val settings = EchoApp.from(LocalContext.current).settings
    // collectAsStateWithLifecycle pauses collection while the lifecycle is below STARTED and
    // resumes on return. Each new emission recomposes the rows and the dialog's radios.
    val gestures by settings.gestures.collectAsStateWithLifecycle()
    // This holds the gesture whose chooser is open, or null. remember keeps it across
    // recompositions but not across activity recreation, so a rotation closes the dialog.
    var choosing by remember { mutableStateOf<NoteGesture?>(null) }

    SettingsPage(title = stringResource(R.string.settings_gestures), onBack = onBack) {
        SectionLabel(stringResource(R.string.gestures_on_note))
        OptionGroup {
            NoteGesture.entries.forEach { gesture ->
                val action = gestures[gesture]
                // The whole row is the click target. Clicking only records the gesture in
                // choosing, and the dialog below reacts to that state.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable { choosing = gesture }
                        .padding(horizontal = 14.dp, vertical = 12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(
                        imageVector = gestureRowIcon(gesture),
                        contentDescription = null,
                        tint = EchoTheme.colors.textSecondary,
                    )
                    // weight(1f) gives the text column all the width left between the leading icon
                    // and the trailing arrow, which pushes the arrow to the end.
                    Column(modifier = Modifier.weight(1f).padding(horizontal = 14.dp)) {
                        Text(
                            stringResource(gestureTitle(gesture)),
                            style = MaterialTheme.typography.bodyLarge,
                            color = MaterialTheme.colorScheme.onSurface,
                        )
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Icon(
                                imageVector = gestureIcon(action),
                                contentDescription = null,
                                modifier = Modifier.size(16.dp),
                                tint = MaterialTheme.colorScheme.primary,
                            )
                            Text(
                                text = stringResource(gestureActionLabel(action)),
                                modifier = Modifier.padding(start = 6.dp),
                                style = MaterialTheme.typography.bodyMedium,
                                color = MaterialTheme.colorScheme.primary,
                            )
                        }
                    }
                    Icon(
                        Icons.AutoMirrored.Filled.KeyboardArrowRight,
                        contentDescription = null,
                        tint = EchoTheme.colors.textSecondary,
                    )
                }
            }
        }
        Hint(stringResource(R.string.gestures_hint))
    }

    // let both guards the dialog and captures a non-null gesture for its lambdas. Dismissing it or
    // pressing the button resets choosing to null, which removes the dialog on the next
    // recomposition.
    choosing?.let { gesture ->
        AlertDialog(
            onDismissRequest = { choosing = null },
            confirmButton = { TextButton(onClick = { choosing = null }, content = gesturesCancelButtonLabel) },
            title = { Text(stringResource(gestureTitle(gesture))) },
            text = {
                Column(
                    modifier = Modifier
                        .heightIn(max = 420.dp)
                        .verticalScroll(rememberScrollState()),
                ) {
                    // Options come from actionsFor, so a non-swipe gesture never offers
                    // FOLDER_SWITCH. The column is capped at 420 dp and scrolls when the list is
                    // taller.
                    actionsFor(gesture).forEach { action ->
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clip(RoundedCornerShape(12.dp))
                                .clickable {
                                    // There is no local copy of the choice. The new radio mark and
                                    // row label appear only once the collected gestures state
                                    // delivers the updated value.
                                    settings.setGesture(gesture, action)
                                    // Closing right away makes one tap both choose and confirm.
                                    // There is no separate OK step.
                                    choosing = null
                                }
                                .padding(horizontal = 4.dp, vertical = 10.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // With onClick null, the radio is not its own click target. The
                            // enclosing row handles selection, and the radio only mirrors whether
                            // this action equals the stored one.
                            RadioButton(
                                selected = gestures[gesture] == action,
                                onClick = null,
                            )
                            Icon(
                                imageVector = gestureIcon(action),
                                contentDescription = null,
                                modifier = Modifier.padding(start = 12.dp),
                                tint = if (action == GestureAction.DELETE) {
                                    TrashRed
                                } else {
                                    MaterialTheme.colorScheme.primary
                                },
                            )
                            Text(
                                stringResource(gestureActionLabel(action)),
                                modifier = Modifier.padding(start = 12.dp),
                                color = MaterialTheme.colorScheme.onSurface,
                                style = MaterialTheme.typography.bodyLarge,
                            )
                        }
                    }
                }
            },
        )
    }
}
