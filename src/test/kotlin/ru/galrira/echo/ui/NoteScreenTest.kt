/*
 * Opens a note from the real list and exercises NoteScreen. The tap is mapped to OPEN and the
 * double tap is off. The tests cover saving versus discarding an edit, tap-to-play from word marks
 * through Player, changing the date with the platform pickers and dropping the audio. Each test
 * seeds note n1 with putNote, clicks its text in the list, and then reads the repository or
 * Player.state. field() finds the editor by the note's stored text, so it only matches while the
 * field shows what was last saved.
 */
package ru.galrira.echo.ui

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.DialogInterface
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.text.TextLayoutResult
import java.util.Calendar
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaPlayer
import ru.galrira.echo.MainActivity
import ru.galrira.echo.R
import ru.galrira.echo.audio.Player
import ru.galrira.echo.data.GestureAction
import ru.galrira.echo.data.Mark
import ru.galrira.echo.data.Note
import ru.galrira.echo.data.NoteGesture

/** The open note (NoteScreen), reached from the real list in MainActivity by a tap set to OPEN. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class NoteScreenTest {
    private val app get() = testApp
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules = launchAfter(compose) {
        settings.setHintDismissed(true)
        settings.setGesture(NoteGesture.TAP, GestureAction.OPEN)
        settings.setGesture(NoteGesture.DOUBLE_TAP, GestureAction.NONE)
    }

    private fun s(id: Int, vararg args: Any) = compose.activity.getString(id, *args)

    /** Puts a transcribed note with 2 s of audio (marked word by word) and opens it. */
    private fun open(text: String, marks: List<Mark> = emptyList()): Note {
        // createdAt is set 60 s in the past. The date test finds the date label by formatting this
        // same value.
        val note = app.putNote("n1", text, at = System.currentTimeMillis() - 60_000, marks = marks)
        compose.onNodeWithText(text).performClick()
        compose.waitForIdle()
        return note
    }

    /**
     * Matched by the stored text: after a save the field and the repository agree again, so the
     * matcher finds the editor. It would miss while an unsaved edit is on screen.
     */
    private fun field() = compose.onNode(hasSetTextAction() and hasText(app.notes.get("n1")!!.text))

    @Test
    fun editIsSavedOrDiscarded() {
        open("first draft")
        field().performTextReplacement("second draft")
        compose.onNodeWithText(s(R.string.save)).performClick()
        compose.waitForIdle()
        assertEquals("second draft", app.notes.get("n1")!!.text)
        // Saving changed text also sets the edited flag.
        assertTrue(app.notes.get("n1")!!.edited)

        // Leaving with unsaved edits asks; "discard" keeps the saved text and closes the note.
        field().performTextReplacement("third draft")
        compose.waitForIdle()
        // With unsaved edits, back does not close the note but raises the unsaved-changes dialog.
        compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
        compose.onNodeWithText(s(R.string.unsaved_title)).assertExists()
        compose.onNodeWithText(s(R.string.discard)).performClick()
        compose.waitForIdle()
        assertEquals("second draft", app.notes.get("n1")!!.text)
        // The Save button being gone shows the note screen has closed.
        compose.onNodeWithText(s(R.string.save)).assertDoesNotExist()
    }

    @Test
    fun tappingTextPlaysFromItsMark() {
        // As on a device, the player throws on a call in a wrong state.
        ShadowMediaPlayer.setCreateListener { _, shadow -> shadow.invalidStateBehavior = ShadowMediaPlayer.InvalidStateBehavior.ASSERT }
        // One mark per word; the second covers characters 4 to 7 of "one two" and 1000 to 2000 ms,
        // the range the position is checked against.
        open("one two", listOf(Mark(0, 3, 0, 1000), Mark(4, 7, 1000, 2000)))
        val layouts = mutableListOf<TextLayoutResult>()
        // GetTextLayoutResult fills the list with the field's text layout, so the test can find
        // where a character is drawn.
        field().fetchSemanticsNode().config[SemanticsActions.GetTextLayoutResult].action!!(layouts)
        // The middle of "two", the second mark.
        val box = layouts.first().getBoundingBox(5)
        field().performTouchInput { click(box.center) }
        compose.waitForIdle()
        assertEquals("n1", Player.state.value.noteId)
        // A position inside 1000..2000 shows playback began at the tapped word's mark, not at the
        // start of the audio.
        assertTrue(Player.state.value.positionMs in 1000..2000)

        // Played to its end, the note plays again from the next tap.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS)
        assertFalse(Player.state.value.playing)
        field().performTouchInput { click(box.center) }
        // After completion, a second tap on the same word must start playback again.
        assertTrue(Player.state.value.playing)
    }

    @Test
    fun dateIsChangedAndAudioDropped() {
        val note = open("dated note")
        // The date label is found by formatting createdAt with the app's own formatDate. Clicking
        // it opens the platform date picker.
        compose.onNodeWithText(formatDate(compose.activity, note.createdAt)).performClick()
        (ShadowDialog.getLatestDialog() as DatePickerDialog).apply {
            // The pickers are framework dialogs, driven through ShadowDialog rather than Compose:
            // first the date picker, then the time picker.
            updateDate(2024, Calendar.MARCH, 5)
            getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        // Idling the main looper lets the date picker's confirm run and the time picker appear
        // before it is fetched.
        ShadowLooper.idleMainLooper()
        (ShadowDialog.getLatestDialog() as TimePickerDialog).apply {
            updateTime(7, 45)
            getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        compose.waitForIdle()
        // Built in the default time zone with seconds and milliseconds zeroed, since the pickers
        // set only the date, hour and minute.
        val picked = Calendar.getInstance().apply { set(2024, Calendar.MARCH, 5, 7, 45, 0); set(Calendar.MILLISECOND, 0) }
        assertEquals(picked.timeInMillis, app.notes.get("n1")!!.createdAt)

        // The drop label embeds the audio size, so the text is rebuilt from the file's length with
        // the same formatSize.
        val size = formatSize(compose.activity, app.notes.audioFile("n1").length())
        compose.onNodeWithText(s(R.string.drop_audio, size)).performClick()
        // The confirm button is matched inside the dialog, since a Delete text could exist
        // elsewhere on screen.
        compose.onNode(hasText(s(R.string.delete)) and hasAnyAncestor(isDialog())).performClick()
        compose.waitForIdle()
        assertFalse(app.notes.get("n1")!!.hasAudio)
        // Both the hasAudio flag and the audio file on disk must be gone.
        assertFalse(app.notes.audioFile("n1").exists())
    }
}
