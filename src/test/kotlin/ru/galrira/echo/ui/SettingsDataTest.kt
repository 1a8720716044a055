package ru.galrira.echo.ui

import android.app.Activity
import android.content.Intent
import android.media.MediaFormat
import android.net.Uri
import androidx.compose.ui.geometry.Offset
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
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.unit.dp
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.util.DataSource
import ru.galrira.echo.EchoApp
import ru.galrira.echo.MainActivity
import ru.galrira.echo.R
import ru.galrira.echo.data.Note
import ru.galrira.echo.data.NoteStatus
import ru.galrira.echo.data.Rule as EchoRule

/** Trash, folders, storage and the Data screen (import, export, backup and restore). */
@RunWith(RobolectricTestRunner::class)
class SettingsDataTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private val app get() = EchoApp.from(rule.activity)
    private fun text(id: Int) = app.getString(id)

    private fun open(vararg labels: Int) {
        rule.runOnUiThread { app.settings.setSetupDone() }
        rule.onNodeWithContentDescription(text(R.string.settings)).performClick()
        labels.forEach { rule.onNodeWithText(text(it)).performScrollTo().performClick() }
    }

    private fun inDialog(label: String) = rule.onNode(hasText(label) and hasAnyAncestor(isDialog()))

    /** Answers the document picker the screen has just opened with [uri]. */
    private fun answerPicker(uri: Uri) {
        val shadow = shadowOf(rule.activity)
        rule.runOnUiThread {
            shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri))
        }
    }

    @Test
    fun trashRestoresANoteAndEmpties() {
        val now = System.currentTimeMillis()
        app.notes.put(Note("a", createdAt = 1L, text = "один", deletedAt = now))
        app.notes.put(Note("b", createdAt = 2L, text = "два", deletedAt = now - 1000))
        open(R.string.trash_title)
        // The most recently deleted comes first.
        rule.onAllNodesWithContentDescription(text(R.string.trash_restore))[0].performClick()
        assertNull(app.notes.get("a")!!.deletedAt)

        rule.onNodeWithContentDescription(text(R.string.trash_empty_action)).performClick()
        inDialog(text(R.string.trash_empty_action)).performClick()
        assertNull(app.notes.get("b"))
        assertEquals(listOf("a"), app.notes.notes.value.map { it.id })
    }

    @Test
    fun foldersAreAddedRenamedReorderedDeletedAndGetWallpaperAndIcon() {
        open(R.string.settings_folders)
        for (name in listOf("Work", "Home")) {
            rule.onNodeWithText(text(R.string.folder_new)).performClick()
            rule.onNode(hasSetTextAction()).performTextInput(name)
            inDialog(text(R.string.create)).performClick()
        }
        assertEquals(listOf("Work", "Home"), app.notes.folders.value.map { it.name })

        // The picker tiles are the clickable nodes of the dialog with the Done button.
        val tiles = { rule.onAllNodes(hasClickAction() and hasAnyAncestor(isDialog() and hasAnyDescendant(hasText(text(R.string.done))))) }
        rule.onNodeWithText("Work").performClick()
        rule.onNode(hasSetTextAction()).performTextReplacement("Job")
        rule.onNodeWithText(text(R.string.folder_wallpaper)).performClick()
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
            moveBy(Offset.Zero, delayMillis = 1_000)
            repeat(4) { moveBy(Offset(0f, rowPx * 0.3f)) }
            up()
        }
        assertEquals(listOf("Home", "Job"), app.notes.folders.value.map { it.name })

        rule.onAllNodesWithContentDescription(text(R.string.folder_delete))[0].performClick()
        inDialog(text(R.string.delete)).performClick()
        assertEquals(listOf("Job"), app.notes.folders.value.map { it.name })
    }

    @Test
    fun storageShowsUsageAndDropsTranscribedAudio() {
        app.notes.audioFile("s1").writeBytes(ByteArray(64_000))
        app.notes.put(Note("s1", createdAt = 1L, durationMs = 2_000, text = "готово", status = NoteStatus.DONE))
        open(R.string.settings_storage_title)
        val size = formatSize(app, 64_000)
        rule.onNodeWithText(app.getString(R.string.storage_count_size, 1, size)).assertExists()

        rule.onNodeWithText(text(R.string.drop_all_audio)).performScrollTo().performClick()
        inDialog(text(R.string.delete)).performClick()
        rule.waitUntil(5_000) { app.notes.get("s1")?.hasAudio == false }
        assertFalse(app.notes.audioFile("s1").exists())
    }

    /** One second of 16 kHz mono PCM, handed out by the extractor and passed through by the decoder. */
    private fun fakeAudio(uri: Uri) {
        val pcm = ByteBuffer.allocate(32_000).order(ByteOrder.LITTLE_ENDIAN)
        repeat(16_000) { pcm.putShort(((it % 64) * 200).toShort()) }
        ShadowMediaExtractor.addTrack(
            DataSource.toDataSource(app, uri, null),
            MediaFormat.createAudioFormat("audio/mpeg", 16_000, 1),
            pcm.array(),
        )
        ShadowMediaCodec.addDecoder("audio/mpeg", ShadowMediaCodec.CodecConfig(4_096, 4_096) { input, output -> output.put(input) })
    }

    @Test
    fun audioImportedFromDataAndFromASendIntentBecomesANote() {
        val picked = Uri.parse("content://files/picked.mp3")
        val shared = Uri.parse("content://files/shared.mp3")
        fakeAudio(picked)
        fakeAudio(shared)
        open(R.string.settings_data, R.string.import_audio)
        answerPicker(picked)
        rule.waitUntil(10_000) { app.notes.notes.value.size == 1 }

        Robolectric.buildActivity(
            MainActivity::class.java,
            Intent(Intent.ACTION_SEND).setType("audio/mpeg").putExtra(Intent.EXTRA_STREAM, shared),
        ).setup()
        rule.waitUntil(10_000) { app.notes.notes.value.size == 2 }
        app.notes.notes.value.forEach { assertEquals(1_000L, it.durationMs) }
    }

    @Test
    fun exportWritesTheNotesAndABackupRestoresIntoAnEmptyApp() {
        val shop = app.notes.addFolder("Shop")
        app.notes.put(Note("n1", createdAt = 1_000L, text = "Купить молоко", folderId = shop.id, hasAudio = false, status = NoteStatus.DONE))
        app.notes.put(Note("n2", createdAt = 2_000L, text = "Позвонить", hasAudio = false, status = NoteStatus.DONE))
        app.rules.save(EchoRule("r1", keywords = listOf("молоко"), folderId = shop.id))
        val notes = app.notes.notes.value
        val folders = app.notes.folders.value
        val rules = app.rules.rules.value
        val dir = rule.activity.cacheDir

        val txt = File(dir, "echo.txt")
        open(R.string.settings_data, R.string.export_txt)
        answerPicker(Uri.fromFile(txt))
        rule.waitUntil(5_000) { txt.exists() && txt.readText().contains("Позвонить") }
        // Oldest first, each under its date and folder.
        val lines = txt.readLines().filter { it.isNotBlank() }
        assertTrue(lines[0].endsWith(" · Shop"))
        assertEquals(listOf("Купить молоко", "Позвонить"), listOf(lines[1], lines[3]))

        val zip = File(dir, "echo.zip")
        rule.onNodeWithText(text(R.string.backup_create)).performScrollTo().performClick()
        inDialog(text(R.string.backup_continue)).performClick()
        answerPicker(Uri.fromFile(zip))
        rule.waitUntil(5_000) { zip.length() > 0 && runCatching { java.util.zip.ZipFile(zip).use { it.size() == 4 } }.getOrDefault(false) }

        // Empty the app, then restore the copy.
        notes.forEach { app.notes.delete(it.id) }
        folders.forEach { app.notes.deleteFolder(it.id) }
        rules.forEach { app.rules.delete(it.id) }
        rule.onNodeWithText(text(R.string.backup_restore)).performScrollTo().performClick()
        answerPicker(Uri.fromFile(zip))
        rule.waitUntil(5_000) { app.notes.notes.value.size == 2 }
        assertEquals(notes, app.notes.notes.value)
        assertEquals(folders, app.notes.folders.value)
        assertEquals(rules, app.rules.rules.value)
    }
}
