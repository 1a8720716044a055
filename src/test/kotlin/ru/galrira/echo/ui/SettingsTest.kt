/*
 * Drives the settings hub in the real MainActivity in Robolectric's default window. It covers
 * navigation to every screen, the hub's search, reset to defaults, the rule editor with
 * apply-to-all, gesture mapping and folder management. Labels are resolved from the application's
 * resources, and openSettings marks setup done on the UI thread before clicking the settings
 * button. Several checks also build a fresh Settings(app) beside app.settings, so they test what
 * was persisted and not only the in-memory state.
 */
package ru.galrira.echo.ui

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.unit.dp
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.galrira.echo.EchoApp
import ru.galrira.echo.MainActivity
import ru.galrira.echo.R
import ru.galrira.echo.data.GestureAction
import ru.galrira.echo.data.GestureConfig
import ru.galrira.echo.data.Note
import ru.galrira.echo.data.NoteStatus
import ru.galrira.echo.data.RuleAction
import ru.galrira.echo.data.Settings
import ru.galrira.echo.data.TabStyle

/** The settings hub and the screens that change settings and rules. */
@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    // The application's resources keep the system language even while the activity is in another.
    private val app get() = EchoApp.from(rule.activity)
    private fun text(id: Int) = app.getString(id)

    private fun openSettings() {
        rule.runOnUiThread { app.settings.setSetupDone() }
        rule.onNodeWithContentDescription(text(R.string.settings)).performClick()
    }

    /**
     * Matches a clickable node with that label, scrolls it into view for rows below the fold, and
     * clicks it; the match must be unique.
     */
    private fun open(label: Int) = rule.onNode(hasText(text(label)) and hasClickAction()).performScrollTo().performClick()

    /**
     * Restricts a label to dialogs, where a confirm button often shares the text of the row that
     * opened it.
     */
    private fun inDialog(label: String) = rule.onNode(hasText(label) and hasAnyAncestor(isDialog()))

    @Test
    fun hubReachesEveryScreenAndItsSearchFilters() {
        openSettings()
        // Each row, and a text only its screen shows (the legal pages show their body).
        listOf(
            R.string.settings_recognition to R.string.offline_note,
            R.string.settings_folders to R.string.folder_new,
            R.string.settings_rules to R.string.rule_add,
            R.string.settings_gestures to R.string.gestures_on_note,
            R.string.settings_appearance to R.string.theme_customize,
            R.string.settings_language to R.string.language_system,
            R.string.settings_storage_title to R.string.settings_storage_used,
            R.string.trash_title to R.string.trash_empty,
            R.string.settings_data to R.string.data_import,
            R.string.privacy_title to R.string.privacy_body,
            R.string.terms_title to R.string.terms_body,
            R.string.licenses_title to R.string.licenses_body,
        ).forEach { (row, mark) ->
            open(row)
            // The second text of each pair appears only on the opened screen, proving the row led
            // there.
            rule.onNodeWithText(text(mark)).assertExists()
            rule.awaitWallpaperRenders()
            // Back returns to the hub, so the next row can be opened from it.
            rule.onNodeWithContentDescription(text(R.string.back)).performClick()
        }

        val search = rule.onNode(hasSetTextAction())
        search.performTextInput(text(R.string.trash_title))
        // The matching row stays; excluding the set-text node keeps the search field, which holds
        // the same text, from counting.
        rule.onNode(hasText(text(R.string.trash_title)) and !hasSetTextAction()).assertExists()
        rule.onNodeWithText(text(R.string.settings_recognition)).assertDoesNotExist()
        search.performTextClearance()
        // A query that matches no row shows the nothing-found text.
        search.performTextInput("qqqzzz")
        rule.onNodeWithText(text(R.string.settings_nothing_found)).assertExists()
    }

    @Test
    fun resetRestoresTheDefaults() {
        // Each value is changed on the UI thread away from the defaults asserted below.
        rule.runOnUiThread {
            app.settings.setAnimations(false)
            app.settings.setTabStyle(TabStyle.TEXT)
            app.settings.setKeepAudio(false)
            app.settings.setGesture(ru.galrira.echo.data.NoteGesture.TAP, GestureAction.PIN)
        }
        openSettings()
        open(R.string.settings_reset)
        // The confirm button has the same label as the row, so only the dialog's copy is clicked.
        inDialog(text(R.string.settings_reset)).performClick()

        // Both the live instance and a freshly built Settings must hold the defaults, so the reset
        // is persisted as well as applied.
        for (s in listOf(app.settings, Settings(app))) {
            assertEquals(true, s.animations.value)
            assertEquals(TabStyle.ICON_TEXT, s.tabStyle.value)
            assertEquals(true, s.keepAudio.value)
            assertEquals(GestureConfig(), s.gestures.value)
        }
    }

    @Test
    fun moveRuleMadeInTheEditorMovesAMatchingNoteWhenAppliedToAll() {
        val shop = app.notes.addFolder("Shop")
        // The keyword typed below, "молоко", is a substring of this note's text.
        app.notes.put(Note("n1", createdAt = 1L, text = "Купить молоко и хлеб", status = NoteStatus.DONE))
        openSettings()
        open(R.string.settings_rules)
        open(R.string.rule_add)
        inDialog(text(R.string.rule_t_move)).performClick()

        // No keywords yet: the rule would never fire, so it cannot be saved.
        val save = inDialog(text(R.string.save))
        // An empty keyword list keeps Save disabled.
        save.assertIsNotEnabled()
        rule.onNode(hasSetTextAction()).performTextInput("молоко")
        save.assertIsEnabled().performClick()
        val saved = app.rules.rules.value.single()
        assertEquals(listOf("молоко"), saved.keywords)
        // No folder is picked in the test, yet the rule must target Shop, the only folder.
        assertEquals(RuleAction.MOVE to shop.id, saved.action to saved.folderId)

        open(R.string.rules_apply_all)
        // Apply-to-all is not awaited by the click, so the test polls for up to 5 s until the note
        // lands in Shop.
        rule.waitUntil(5_000) { app.notes.get("n1")?.folderId == shop.id }
    }

    @Test
    fun gestureMappingIsSavedAndUsedOnANote() {
        app.notes.put(Note("g1", createdAt = System.currentTimeMillis(), text = "Позвонить маме", status = NoteStatus.DONE))
        openSettings()
        open(R.string.settings_gestures)
        open(R.string.gesture_tap)
        inDialog(text(R.string.action_pin)).performClick()
        // Read through a fresh Settings, so the choice must already be persisted.
        assertEquals(GestureAction.PIN, Settings(app).gestures.value.tap)

        // Two backs: from the gestures screen to the hub, then from the hub to the list.
        repeat(2) { rule.onNodeWithContentDescription(text(R.string.back)).performClick() }
        rule.onNodeWithText("Позвонить маме").performClick()
        // With the tap mapped to PIN, tapping the note pins it, polled for up to 5 s.
        rule.waitUntil(5_000) { app.notes.get("g1")?.pinnedAt != null }
    }

    @Test
    fun foldersAreAddedRenamedReorderedDeletedAndGetWallpaperAndIcon() {
        openSettings()
        open(R.string.settings_folders)
        for (name in listOf("Work", "Home")) {
            rule.onNodeWithText(text(R.string.folder_new)).performClick()
            rule.onNode(hasSetTextAction()).performTextInput(name)
            inDialog(text(R.string.create)).performClick()
        }
        // Folders keep their creation order.
        assertEquals(listOf("Work", "Home"), app.notes.folders.value.map { it.name })

        // The picker tiles are the clickable nodes of the dialog above the one with Save.
        val tiles = { rule.onAllNodes(hasClickAction() and hasAnyAncestor(isDialog() and !hasAnyDescendant(hasText(text(R.string.save))))) }
        rule.onNodeWithText("Work").performClick()
        rule.onNode(hasSetTextAction()).performTextReplacement("Job")
        rule.onNodeWithText(text(R.string.folder_wallpaper)).performClick()
        rule.awaitWallpaperRenders()
        tiles()[2].performClick() // default, none, then the first built-in wallpaper
        rule.onNodeWithText(text(R.string.folder_icon)).performClick()
        tiles()[2].performClick() // folder, inbox, work
        inDialog(text(R.string.save)).performClick()
        val job = app.notes.folders.value.first()
        assertEquals(Triple("Job", 0, "work"), Triple(job.name, job.wallpaper, job.icon))

        // Long press, then drag the row one row down.
        val rowPx = with(rule.density) { 64.dp.toPx() }
        rule.onNodeWithText("Job").performTouchInput {
            down(center)
            // Holding still for 1000 ms makes the press a long press before the drag starts.
            moveBy(Offset.Zero, delayMillis = 1_000)
            repeat(4) { moveBy(Offset(0f, rowPx * 0.3f)) }
            up()
        }
        // After the drag, Job is below Home.
        assertEquals(listOf("Home", "Job"), app.notes.folders.value.map { it.name })

        // After the reorder, the first delete button belongs to Home, leaving only Job.
        rule.onAllNodesWithContentDescription(text(R.string.folder_delete))[0].performClick()
        inDialog(text(R.string.delete)).performClick()
        assertEquals(listOf("Job"), app.notes.folders.value.map { it.name })
    }
}
