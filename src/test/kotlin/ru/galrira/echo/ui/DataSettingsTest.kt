/*
 * Drives the Settings screens of MainActivity through a Compose test rule. Each test puts data
 * straight into the app's repositories, opens a path of rows with open(), and answers the document
 * picker that a row starts with pick(). It then asserts on repositories, files and shown text.
 * Robolectric's shadow media extractor and codec provide decodable audio for import. Background
 * jobs are awaited with waitUntil, either on repository state or on the latest toast.
 */
package ru.galrira.echo.ui

import android.app.Activity
import android.content.Intent
import android.content.res.Configuration
import android.media.MediaFormat
import android.net.Uri
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Locale
import java.util.zip.ZipFile
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource
import ru.galrira.echo.EchoApp
import ru.galrira.echo.MainActivity
import ru.galrira.echo.R
import ru.galrira.echo.data.Note
import ru.galrira.echo.data.NoteStatus
import ru.galrira.echo.data.Settings
import ru.galrira.echo.data.Rule as EchoRule

/** The data jobs of Settings: trash, language, storage, audio import, text export and backup. */
@RunWith(RobolectricTestRunner::class)
class DataSettingsTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    // The application keeps the system language even while the activity shows another one.
    private val app get() = EchoApp.from(rule.activity)
    /**
     * Strings come from the application, which keeps the system language even when the activity
     * shows Russian.
     */
    private fun text(id: Int) = app.getString(id)

    /** Marks setup done, opens Settings, then the rows [labels] one after another. */
    private fun open(vararg labels: Int) {
        rule.runOnUiThread { app.settings.setSetupDone() }
        rule.onNodeWithContentDescription(text(R.string.settings)).performClick()
        // The hub's group labels may read like its rows ("Data"): only the row takes clicks.
        labels.forEach { rule.onNode(hasText(text(it)) and hasClickAction()).performScrollTo().performClick() }
    }

    /**
     * Matches the label only inside a dialog, so a confirm button that shares its text with the
     * button that opened the dialog is not mistaken for it.
     */
    private fun inDialog(label: String) = rule.onNode(hasText(label) and hasAnyAncestor(isDialog()))

    /** Answers the document picker the screen has just started with [uri]. */
    private fun pick(uri: Uri) {
        val shadow = shadowOf(rule.activity)
        // Takes the last intent started for a result; if nothing was started it is null and the
        // next line throws, so call this right after the click that opens the picker.
        val started = shadow.nextStartedActivityForResult
        // Delivers RESULT_OK with the uri as data, the way the picker itself would return.
        rule.runOnUiThread { shadow.receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(uri)) }
    }

    @Test
    fun trashRestoresANoteAndEmptiesTheRest() {
        val now = System.currentTimeMillis()
        app.notes.put(Note("live", createdAt = 1L, text = "живая"))
        app.notes.put(Note("old", createdAt = 2L, text = "старая", deletedAt = now - 60_000))
        app.notes.put(Note("new", createdAt = 3L, text = "новая", deletedAt = now))
        open(R.string.trash_title)
        // Rows go newest deletion first: the first restore button belongs to "new".
        rule.onAllNodes(hasContentDescription(text(R.string.trash_restore)))[0].performClick()
        // Restoring clears deletedAt on "new".
        assertEquals(null, app.notes.get("new")!!.deletedAt)

        rule.onNodeWithContentDescription(text(R.string.trash_empty_action)).performClick()
        // Confirms inside the dialog; the button outside it carries the same label.
        inDialog(text(R.string.trash_empty_action)).performClick()
        // "old" is gone for good, while "new" was restored before the trash was emptied.
        assertEquals(setOf("live", "new"), app.notes.notes.value.map { it.id }.toSet())
        rule.onNodeWithText(text(R.string.trash_empty)).assertExists()
    }

    @Test
    fun interfaceLanguageSwitchesToRussianAndBack() {
        // A Russian context for reading the strings the recreated screen should show.
        val russian = app.createConfigurationContext(Configuration().apply { setLocale(Locale("ru")) })
        open(R.string.settings_language)
        rule.onNodeWithText("Русский").performClick()
        // Recreated in Russian, still on the language screen.
        rule.onNodeWithText(russian.getString(R.string.settings_language)).assertExists()
        // A new Settings over the same storage shows that "ru" was saved.
        assertEquals("ru", Settings(app).appLanguage.value)

        rule.onNodeWithText(russian.getString(R.string.language_system)).performClick()
        rule.onNodeWithText(text(R.string.settings_language)).assertExists()
        // The system option saves null.
        assertEquals(null, Settings(app).appLanguage.value)
    }

    @Test
    fun storageShowsUsageAndDropsOnlyTranscribedAudio() {
        // Audio files of 48,000, 16,000 and 8,000 bytes for a transcribed note, an untranscribed
        // note and a trashed note.
        for ((id, size) in listOf("done" to 48_000, "raw" to 16_000, "bin" to 8_000)) app.notes.audioFile(id).writeBytes(ByteArray(size))
        app.notes.put(Note("done", createdAt = 1L, text = "готово", status = NoteStatus.DONE))
        app.notes.put(Note("raw", createdAt = 2L))
        app.notes.put(Note("bin", createdAt = 3L, deletedAt = 5L))
        open(R.string.settings_storage_title)
        // Live notes: 2, with 48,000 + 16,000 = 64,000 bytes; trash: 1, with 8,000 bytes.
        rule.onNodeWithText(app.getString(R.string.storage_count_size, 2, formatSize(app, 64_000))).assertExists()
        rule.onNodeWithText(app.getString(R.string.storage_count_size, 1, formatSize(app, 8_000))).assertExists()

        rule.onNodeWithText(text(R.string.drop_all_audio)).performScrollTo().performClick()
        inDialog(text(R.string.delete)).performClick()
        // The drop runs in the background, so the test waits until "done" no longer has audio.
        rule.waitUntil(5_000) { app.notes.get("done")?.hasAudio == false }
        assertFalse(app.notes.audioFile("done").exists())
        assertTrue(app.notes.audioFile("raw").exists())
        // The count is still 2 while the size falls to 16,000, so the number counts live notes,
        // not audio files.
        rule.onNodeWithText(app.getString(R.string.storage_count_size, 2, formatSize(app, 16_000))).assertExists()
    }

    /** Half a second of 16 kHz mono PCM at [uri]: the extractor hands it out, the decoder passes it through. */
    private fun halfSecondAt(uri: Uri) {
        // 8,000 samples × 2 bytes = 16,000 bytes: half a second at 16 kHz.
        val pcm = ByteBuffer.allocate(16_000).order(ByteOrder.LITTLE_ENDIAN)
        repeat(8_000) { pcm.putShort((it % 100 * 300).toShort()) }
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(app, uri, null), MediaFormat.createAudioFormat("audio/mp4a-latm", 16_000, 1), pcm.array())
        // The decoder copies each input buffer to its output unchanged, so the decoded PCM equals
        // the track bytes.
        ShadowMediaCodec.addDecoder("audio/mp4a-latm", ShadowMediaCodec.CodecConfig(4_096, 4_096) { src, dst -> dst.put(src) })
    }

    @Test
    fun audioImportedFromDataAndSharedToMainActivityBecomesNotes() {
        val picked = Uri.parse("content://media/picked.m4a")
        val shared = Uri.parse("content://media/shared.m4a")
        halfSecondAt(picked)
        halfSecondAt(shared)
        open(R.string.settings_data, R.string.import_audio)
        pick(picked)
        rule.waitUntil(10_000) { app.notes.notes.value.size == 1 }

        val send = Intent(Intent.ACTION_SEND).setType("audio/mp4").putExtra(Intent.EXTRA_STREAM, shared)
        // Launches MainActivity a second time with ACTION_SEND and the audio in EXTRA_STREAM.
        Robolectric.buildActivity(MainActivity::class.java, send).setup()
        rule.waitUntil(10_000) { app.notes.notes.value.size == 2 }
        for (note in app.notes.notes.value) {
            assertEquals(500L, note.durationMs)
            // Each note is a 44-byte header plus the 16,000 decoded bytes.
            assertEquals(44L + 16_000, app.notes.audioFile(note.id).length())
        }
    }

    @Test
    fun textExportAndABackupRestoredIntoAnEmptyApp() {
        val home = app.notes.addFolder("Дом")
        app.notes.put(Note("n1", createdAt = 1_000L, text = "Полить цветы", folderId = home.id, status = NoteStatus.DONE, hasAudio = false))
        app.notes.put(Note("n2", createdAt = 2_000L, text = "Забрать посылку", status = NoteStatus.DONE))
        app.notes.audioFile("n2").writeBytes(ByteArray(3_000) { it.toByte() })
        app.notes.put(Note("n3", createdAt = 3_000L, text = "Удалённая", deletedAt = 4_000L, hasAudio = false))
        app.rules.save(EchoRule("r1", keywords = listOf("цветы"), folderId = home.id))
        // A snapshot taken before anything is exported, compared in full after the restore.
        val (notes, folders, rules) = Triple(app.notes.notes.value, app.notes.folders.value, app.rules.rules.value)

        val txt = File(app.cacheDir, "notes.txt")
        open(R.string.settings_data, R.string.export_txt)
        pick(Uri.fromFile(txt))
        // The count is 2: the trashed n3 is left out of the text export.
        rule.waitUntil(5_000) { ShadowToast.getTextOfLatestToast() == app.getString(R.string.export_done, 2) }
        // Live notes only, oldest first, each under its date and folder.
        val lines = txt.readLines().filter { it.isNotBlank() }
        // Four non-blank lines: a date line and a text line for each of the two notes.
        assertEquals(4, lines.size)
        // The first date line ends with the folder name of n1.
        assertTrue(lines[0].endsWith(" · Дом"))
        // n1 comes before n2 by creation time.
        assertEquals(listOf("Полить цветы", "Забрать посылку"), listOf(lines[1], lines[3]))

        val zip = File(app.cacheDir, "backup.zip")
        rule.onNodeWithText(text(R.string.backup_create)).performScrollTo().performClick()
        inDialog(text(R.string.backup_continue)).performClick()
        pick(Uri.fromFile(zip))
        // The backup counts 3 notes, the trashed one included.
        rule.waitUntil(5_000) { ShadowToast.getTextOfLatestToast() == app.getString(R.string.backup_done, 3) }
        assertEquals(6, ZipFile(zip).use { it.size() })

        // Everything is deleted, so the restore goes into an app with no notes, folders or rules.
        notes.forEach { app.notes.delete(it.id) }
        folders.forEach { app.notes.deleteFolder(it.id) }
        rules.forEach { app.rules.delete(it.id) }
        rule.onNodeWithText(text(R.string.backup_restore)).performScrollTo().performClick()
        pick(Uri.fromFile(zip))
        rule.waitUntil(5_000) { app.notes.notes.value.size == 3 }
        // Notes (n3 still in the trash), folders and rules come back equal to the snapshot.
        assertEquals(Triple(notes, folders, rules), Triple(app.notes.notes.value, app.notes.folders.value, app.rules.rules.value))
        // n2's audio comes back byte for byte.
        assertEquals(ByteArray(3_000) { it.toByte() }.toList(), app.notes.audioFile("n2").readBytes().toList())
    }
}
