/*
 * Runs the main list in the real MainActivity at 320 x 891 dp. It checks the day separator, search
 * with highlighting, multi-select and move to a new folder, swipe delete, folder tabs and
 * recording into the folder on screen, new text notes and one-shot recorder notices.
 * RecordService.state and targetFolder are reached through the class, so the rule resets state
 * before launch to keep values from an earlier test out. The recording test runs the real
 * RecordService against the shadow microphone. deliver() hands queued start intents to a
 * ServiceController, and the test polls state on real time under one 5 s deadline.
 */
package ru.galrira.echo.ui

import android.Manifest
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.getUnclippedBoundsInRoot
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowSystem
import org.robolectric.shadows.ShadowToast
import ru.galrira.echo.MainActivity
import ru.galrira.echo.R
import ru.galrira.echo.audio.RecordNotice
import ru.galrira.echo.audio.RecordService
import ru.galrira.echo.audio.RecordState
import ru.galrira.echo.data.GestureAction
import ru.galrira.echo.data.NoteGesture

/** The main screen (NotesScreen) inside the real MainActivity. */
@RunWith(RobolectricTestRunner::class)
// Tall, so every row is composed; not wider than 320dp: a wider window makes Robolectric measure a
// dialog at two widths on every pass, and with a text field in it Compose's test idling never settles.
@Config(qualifiers = "w320dp-h891dp")
class NotesScreenTest {
    private val app get() = testApp
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules = launchAfter(compose) { RecordService.state.value = RecordState() }

    private fun s(id: Int, vararg args: Any) = compose.activity.getString(id, *args)

    /** A transcribed note with 1 s of audio. */
    private fun note(id: String, text: String, folderId: String? = null, at: Long = System.currentTimeMillis()) =
        app.putNote(id, text, at, ms = 1000, folderId = folderId)

    private fun inDialog(text: String) = compose.onNode(hasText(text) and hasAnyAncestor(isDialog()))

    /** How many nodes with [text] are on screen (the pager also composes the pages next to it). */
    private fun shown(text: String) = compose.onAllNodesWithText(text).run {
        (0 until fetchSemanticsNodes().size).count { get(it).isDisplayed() }
    }

    @Test
    fun recordedNoteShowsUnderTodaysSeparator() {
        // Before any note exists, the empty-list title is on screen.
        compose.onNodeWithText(s(R.string.empty_title)).assertIsDisplayed()
        // Under Robolectric DateUtils' "today" follows the framework's clock, not System's.
        note("r1", "first thought", at = ShadowSystem.currentTimeMillis())
        compose.waitForIdle()
        val day = compose.onNodeWithText(s(R.string.day_today)).assertIsDisplayed().getUnclippedBoundsInRoot()
        val row = compose.onNodeWithText("first thought").assertIsDisplayed().getUnclippedBoundsInRoot()
        // The separator must end at or above the row's top edge, so it sits above the note.
        assertTrue(day.bottom <= row.top)
    }

    @Test
    fun searchNarrowsTheListAndHighlights() {
        note("s1", "buy milk")
        note("s2", "walk dog")
        compose.onNodeWithContentDescription(s(R.string.search)).performClick()
        // Once search opens, the search field is the only node with a set-text action.
        compose.onNode(hasSetTextAction()).performTextInput("milk")
        compose.waitForIdle()
        compose.onNodeWithText("walk dog").assertDoesNotExist()
        val text = compose.onNodeWithText("buy milk").fetchSemanticsNode().config.getOrNull(SemanticsProperties.Text)!!
            .single { it.text == "buy milk" }
        // Exactly one span style, over "milk": characters 4 to 8 of "buy milk".
        assertEquals(listOf(4 to 8), text.spanStyles.map { it.start to it.end })

        compose.onNodeWithContentDescription(s(R.string.search_clear)).performClick()
        compose.onNode(hasSetTextAction()).performTextInput("tea")
        // "tea" matches neither note, so the empty-search state shows.
        compose.onNodeWithText(s(R.string.search_empty_title)).assertIsDisplayed()
    }

    @Test
    fun selectedNotesMoveToANewFolder() {
        // Apart in time: notes put within one millisecond would keep the order they were put in.
        val now = System.currentTimeMillis()
        note("m1", "first", at = now - 2)
        note("m2", "second", at = now - 1)
        note("m3", "third", at = now)
        // Long press selects (the default), then a tap adds to the selection.
        compose.onNodeWithText("third").performTouchInput { longClick() }
        compose.onNodeWithText("second").performClick()
        compose.onNodeWithText(s(R.string.selection_count, 2)).assertIsDisplayed()

        compose.onNodeWithContentDescription(s(R.string.move_to_folder)).performClick()
        // The move dialog offers a new-folder entry; its text field is matched only inside the
        // dialog.
        inDialog(s(R.string.folder_new)).performClick()
        compose.onNode(hasSetTextAction() and hasAnyAncestor(isDialog())).performTextInput("Work")
        inDialog(s(R.string.create)).performClick()
        compose.waitForIdle()

        val work = app.notes.folders.value.single()
        assertEquals("Work", work.name)
        // The unselected m1 keeps a null folder; m2 and m3 move to the one new folder.
        assertEquals(listOf(null, work.id, work.id), listOf("m1", "m2", "m3").map { app.notes.get(it)!!.folderId })
        compose.onNodeWithText("Work").assertIsDisplayed()
        // The selection bar is gone, so selection mode ended after the move.
        compose.onNodeWithText(s(R.string.selection_count, 2)).assertDoesNotExist()
    }

    @Test
    fun swipeDeletePutsTheNoteInTheTrash() {
        app.settings.setGesture(NoteGesture.SWIPE, GestureAction.DELETE)
        note("d1", "old idea")
        // The swipe starts at the row's right edge and runs 2000 px left, far past the row's
        // width, so it completes the delete gesture.
        compose.onNodeWithText("old idea").performTouchInput { swipeLeft(startX = right, endX = right - 2000f) }
        compose.waitForIdle()
        assertNotNull(app.notes.get("d1")!!.deletedAt)
        // Besides being marked deleted, the note leaves the list.
        compose.onNodeWithText("old idea").assertDoesNotExist()
    }

    @Test
    fun tabsSwitchPagesAndRecordingGoesIntoTheFolderOnScreen() {
        val home = app.notes.addFolder("Home")
        val work = app.notes.addFolder("Work")
        note("f1", "at home", folderId = home.id)
        compose.waitForIdle()
        // On the starting page the Home note is shown and RecordService.targetFolder is null.
        assertEquals(1, shown("at home"))
        assertNull(RecordService.targetFolder)

        compose.onNodeWithText("Work").performClick()
        compose.waitForIdle()
        assertEquals(0, shown("at home"))
        // Selecting the Work tab hides the Home note and sets targetFolder to Work's id.
        assertEquals(work.id, RecordService.targetFolder)

        // Held record button: the real service records from the shadow microphone.
        shadowOf(compose.activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // Each read fills the whole request and sleeps 5 ms, so the service receives a steady
        // stream of data and elapsed time grows.
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean) =
                sizeInBytes.also { Thread.sleep(5) }
        })
        val button = compose.onNodeWithContentDescription(s(R.string.rec_button))
        // A down without an up keeps the record button held. deliver() then hands the resulting
        // start intent to the service.
        button.performTouchInput { down(center) }
        deliver()
        val until = System.currentTimeMillis() + 5_000
        // Polls on real time until 1000 ms are recorded, giving up at the shared 5 s deadline.
        while (RecordService.state.value.elapsedMs < 1000 && System.currentTimeMillis() < until) Thread.sleep(10)
        button.performTouchInput { up() }
        deliver()
        // After release, the main looper is idled repeatedly so the service's main-thread work can
        // finish. This continues until the service reports inactive or the same deadline passes.
        while (RecordService.state.value.active && System.currentTimeMillis() < until) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        // The only note besides f1 is the one just recorded.
        val recorded = app.notes.notes.value.single { it.id != "f1" }
        assertEquals(work.id, recorded.folderId)

        compose.onNodeWithText("Home").performClick()
        compose.waitForIdle()
        assertEquals(1, shown("at home"))
        // Going back to the Home tab shows its note again and retargets recording to Home.
        assertEquals(home.id, RecordService.targetFolder)
    }

    @Test
    fun pencilOpensANewTextNote() {
        compose.onNodeWithContentDescription(s(R.string.new_text_note)).performClick()
        compose.waitForIdle()
        val note = app.notes.notes.value.single()
        // The pencil creates a note without audio and opens it in the editor, where the text hint
        // shows.
        assertTrue(!note.hasAudio)
        compose.onNodeWithText(s(R.string.note_text_hint)).assertIsDisplayed()
    }

    @Test
    fun recorderNoticeIsShownOnceThenCleared() {
        // The notice is set on the shared state while the activity runs, as the service would
        // report a missing permission.
        RecordService.state.value = RecordState(notice = RecordNotice.NO_PERMISSION)
        compose.waitForIdle()
        assertEquals(s(R.string.rec_error_permission), ShadowToast.getTextOfLatestToast())
        // Once shown as a toast, the notice is cleared to null, so it is not shown a second time.
        assertNull(RecordService.state.value.notice)
    }

    /**
     * Kept across deliver calls, so later intents reach the already created service instead of a
     * new one.
     */
    private var service: ServiceController<RecordService>? = null

    /** Hands the commands sent to RecordService to it, as Android would. */
    private fun deliver() {
        // Waiting for idle first lets the click's startService calls reach the shadow queue before
        // it is drained.
        compose.waitForIdle()
        while (true) {
            // Drains the shadow application's started-service queue and returns when it is empty.
            val intent = shadowOf(compose.activity.application).nextStartedService ?: return
            // Intents for any other service are skipped.
            if (intent.component?.className != RecordService::class.java.name) continue
            // The first intent builds and creates the service; later intents reuse that controller
            // with the new intent.
            service = service?.withIntent(intent)?.startCommand(0, 0)
                ?: Robolectric.buildService(RecordService::class.java, intent).create().startCommand(0, 0)
        }
    }
}
