/*
 * Runs the real MainActivity under Robolectric in a 411 x 891 dp window and checks each note-card
 * action end to end. Each test seeds notes through the test app and maps a GestureAction to the
 * tap. It then clicks the card and reads the repository, Player.state or the shadow AlarmManager
 * to confirm the effect. The launchAfter rule writes the hint and double-tap settings before the
 * activity starts. Every later mapping change is followed by waitForIdle, so the list picks up the
 * new action before the click.
 */
package ru.galrira.echo.ui

import android.app.AlarmManager
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import ru.galrira.echo.MainActivity
import ru.galrira.echo.R
import ru.galrira.echo.audio.Player
import ru.galrira.echo.data.GestureAction
import ru.galrira.echo.data.NoteGesture
import ru.galrira.echo.data.NoteStatus
import ru.galrira.echo.data.Repeat

/** The note card's actions in the real NotesScreen: gestures through GestureActionHandler, pinned bar, reminders. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class NoteActionsTest {
    /**
     * A getter, so each access reads testApp afresh instead of holding one captured instance.
     */
    private val app get() = testApp
    private val compose = createAndroidComposeRule<MainActivity>()

    // Setup is done before MainActivity starts; double tap off, so a tap acts at once.
    @get:Rule
    val rules = launchAfter(compose) {
        settings.setHintDismissed(true)
        settings.setGesture(NoteGesture.DOUBLE_TAP, GestureAction.NONE)
    }

    /**
     * Resolves through the activity, so texts match what the screen shows; args fill placeholders
     * such as the count in pinned_count.
     */
    private fun s(id: Int, vararg args: Any) = compose.activity.getString(id, *args)

    private fun note(id: String, text: String, pinnedAt: Long? = null) = app.putNote(id, text, pinnedAt = pinnedAt)

    /**
     * Waits once so the card sees the new mapping and once so the action's dialogs and repository
     * writes land before the caller asserts. onNodeWithText fails if the text matches more than
     * one node.
     */
    private fun tapWith(action: GestureAction, text: String) {
        app.settings.setGesture(NoteGesture.TAP, action)
        compose.waitForIdle()
        compose.onNodeWithText(text).performClick()
        compose.waitForIdle()
    }

    /**
     * Restricts the match to a dialog, so a label that also appears on a card or in the list is
     * not picked.
     */
    private fun inDialog(text: String) = compose.onNode(hasText(text) and hasAnyAncestor(isDialog()))

    @Test
    fun tapRunsTheConfiguredAction() {
        val n = note("a1", "buy milk")
        // Pinned, a note shows twice (bar and list), so another note is pinned.
        tapWith(GestureAction.PIN, note("a2", "walk dog").text)
        assertNotNull(app.notes.get("a2")!!.pinnedAt)

        tapWith(GestureAction.PLAY, "buy milk")
        assertEquals(n.id, Player.state.value.noteId)
        assertTrue(Player.state.value.playing)

        // The reminder dialog: repeat daily, then the "in an hour" preset sets it and an alarm.
        tapWith(GestureAction.REMIND, "buy milk")
        inDialog(s(R.string.repeat_daily)).performClick()
        inDialog(s(R.string.reminder_hour)).performClick()
        val reminded = app.notes.get(n.id)!!
        // Measured after the dialog closes, so this is at most 3,600,000 ms. The window allows up
        // to 100 s between setting the reminder and reading the clock.
        val inHour = reminded.remindAt!! - System.currentTimeMillis()
        assertTrue(inHour in 3_500_000L..3_600_000L)
        assertEquals(Repeat.DAILY, reminded.remindRepeat)
        val am = compose.activity.getSystemService(AlarmManager::class.java)
        // Ties the stored reminder to a real alarm: the shadow AlarmManager's next alarm must fire
        // at exactly remindAt.
        assertEquals(reminded.remindAt, shadowOf(am).peekNextScheduledAlarm()?.triggerAtMs)

        tapWith(GestureAction.OPEN, "buy milk")
        compose.onNodeWithText(s(R.string.save)).assertExists()
        // Back goes through the dispatcher on the UI thread to close the editor before the next
        // tap on the list.
        compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
        compose.waitForIdle()

        // Without a speech model, transcribing opens the settings instead.
        tapWith(GestureAction.TRANSCRIBE, "buy milk")
        // Transcription never starts, so the status stays DONE while the recognition settings
        // screen opens.
        assertEquals(NoteStatus.DONE, app.notes.get(n.id)!!.status)
        compose.onNodeWithText(s(R.string.settings_recognition)).assertExists()
    }

    @Test
    fun tapDeletesAndMovesAfterTheDialogs() {
        val old = note("b1", "old list")
        tapWith(GestureAction.DELETE, "old list")
        // Delete asks first: until the dialog's Delete is clicked, deletedAt stays null.
        assertNull(app.notes.get(old.id)!!.deletedAt)
        inDialog(s(R.string.delete)).performClick()
        compose.waitForIdle()
        assertNotNull(app.notes.get(old.id)!!.deletedAt)

        val n = note("b2", "call mom")
        val folder = app.notes.addFolder("Home")
        tapWith(GestureAction.MOVE, "call mom")
        // The move dialog lists folders by name; picking Home sets the note's folderId to that
        // folder.
        inDialog("Home").performClick()
        compose.waitForIdle()
        assertEquals(folder.id, app.notes.get(n.id)!!.folderId)
    }

    @Test
    fun pinnedBarListsPinnedNotesAndUnpins() {
        note("c1", "first pinned", pinnedAt = 1_000L)
        note("c2", "second pinned", pinnedAt = 2_000L)
        // Two notes with non-null pinnedAt (1,000 and 2,000) make the bar show the count form with
        // 2.
        compose.onNodeWithText(s(R.string.pinned_count, 2)).assertExists()
        compose.onNodeWithContentDescription(s(R.string.pinned_list)).performClick()
        inDialog("first pinned").assertExists()
        // The assertions below expect the second unpin control on screen to belong to c1, the
        // earlier pin, and leave c2 pinned.
        compose.onAllNodesWithContentDescription(s(R.string.unpin))[1].performClick()
        compose.waitForIdle()
        assertNull(app.notes.get("c1")!!.pinnedAt)
        assertNotNull(app.notes.get("c2")!!.pinnedAt)
        // With one pinned note left, the bar switches from the count text to the single-note text.
        compose.onNodeWithText(s(R.string.pinned_one)).assertExists()
    }
}
