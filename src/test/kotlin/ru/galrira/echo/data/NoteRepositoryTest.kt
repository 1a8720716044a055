/*
 * Checks NoteRepository against the app's storage under Robolectric. One test walks notes through
 * trashing, dropping transcribed audio and a text edit. The other builds a second repository over
 * the same files to see what loading does with old trash and with an audio file that has no note.
 */
package ru.galrira.echo.data

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NoteRepositoryTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val repo = NoteRepository(context)
    private val now = System.currentTimeMillis()

    @Test
    fun trashClearsPinAndReminderKeepsAudioAndUserEditDropsMarks() {
        // The note is pinned, has a daily reminder and is DONE, so the test can see what trashing
        // clears and what it keeps.
        repo.put(Note("a", createdAt = now, text = "хлеб", status = NoteStatus.DONE, pinnedAt = now, remindAt = now + 1000, remindRepeat = Repeat.DAILY))
        repo.audioFile("a").writeBytes(ByteArray(100))
        repo.trash("a")
        val trashed = repo.get("a")!!
        assertNotNull(trashed.deletedAt)
        assertNull(trashed.pinnedAt)
        assertNull(trashed.remindAt)
        // Dropping transcribed audio leaves the trash alone: a restored note keeps its audio.
        assertEquals(0L, repo.dropTranscribedAudio())
        assertTrue(repo.audioFile("a").exists())

        repo.put(Note("b", createdAt = now, marks = listOf(Mark(0, 4, 0, 500))))
        // The mark covers characters 0–4 of the old text. After the edit the note is flagged
        // edited, its marks are empty and its status is DONE.
        repo.setText("b", "молоко")
        val edited = repo.get("b")!!
        assertTrue(edited.edited)
        assertEquals(emptyList<Mark>(), edited.marks)
        assertEquals(NoteStatus.DONE, edited.status)
    }

    @Test
    fun loadPurgesOldTrashAndTurnsAnOrphanRecordingIntoANote() {
        // One day in milliseconds.
        val day = 86_400_000L
        // Deleted 31 and 29 days ago, on either side of the purge age: loading drops "old" and
        // keeps "recent".
        repo.put(Note("old", createdAt = now, deletedAt = now - 31 * day))
        repo.put(Note("recent", createdAt = now, deletedAt = now - 29 * day))
        // Секунда тишины: 16 кГц, 16 бит, без заметки рядом.
        repo.audioFile("orphan").writeBytes(ByteArray(44 + 32_000))

        // A fresh repository loads the same storage; the audio file with no note behind it comes
        // back as the note "orphan".
        val loaded = NoteRepository(context)
        assertEquals(listOf("orphan", "recent"), loaded.notes.value.map { it.id }.sorted())
        // 32,000 data bytes of 16 kHz 16-bit audio give 1000 ms.
        assertEquals(1000L, loaded.get("orphan")!!.durationMs)
    }
}
