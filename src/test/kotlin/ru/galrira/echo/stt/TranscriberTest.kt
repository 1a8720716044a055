package ru.galrira.echo.stt

import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.PI
import kotlin.math.sin
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import ru.galrira.echo.EchoApp
import ru.galrira.echo.audio.Wav
import ru.galrira.echo.data.Mark
import ru.galrira.echo.data.Note
import ru.galrira.echo.data.NoteStatus

/** The transcription queue with an installed model, through the app's EchoApp. */
@RunWith(RobolectricTestRunner::class)
class TranscriberTest {
    private val app get() = RuntimeEnvironment.getApplication() as EchoApp

    @Before
    fun installModel() {
        val model = Catalog.WHISPER_BASE
        // The files at the catalog's sizes, sparse so they cost no disk.
        model.files.forEach { f -> RandomAccessFile(File(ModelStore.dir(model), f.name), "rw").use { it.setLength(f.sizeBytes) } }
        ModelStore.refresh()
        app.settings.setModelId(model.id)
    }

    /** Frames of 30 ms (480 samples): positive counts are a 440 Hz tone, negative ones silence. */
    private fun recordedNote(vararg frames: Int): String {
        val samples = frames.flatMap { n -> List(kotlin.math.abs(n) * 480) { i -> if (n > 0) (8000 * sin(2 * PI * 440 * i / 16000)).toInt().toShort() else 0 } }
        val data = ByteBuffer.allocate(samples.size * 2).order(ByteOrder.LITTLE_ENDIAN).apply { samples.forEach { putShort(it) } }
        val id = app.notes.newId()
        RandomAccessFile(app.notes.audioFile(id), "rw").use { Wav.writeHeader(it, data.capacity().toLong()); it.write(data.array()) }
        app.notes.put(Note(id, createdAt = System.currentTimeMillis()))
        return id
    }

    private fun waitDone(id: String): Note {
        repeat(400) { if (app.notes.get(id)?.status == NoteStatus.DONE) return app.notes.get(id)!!; Thread.sleep(50) }
        throw AssertionError("note $id: ${app.notes.get(id)}")
    }

    @Test
    fun recordedNoteIsTranscribedPieceByPiece() {
        // 0.3 s silence, 12 s tone, 0.6 s short pause (cuts, the piece being past 12 s), 0.6 s tone,
        // 3 s long pause (cuts and starts a new line), 0.6 s tone, 0.6 s silence.
        val id = recordedNote(-10, 400, -20, 20, -100, 20, -20)
        Transcriber.onRecorded(id)
        val note = waitDone(id)
        // The stand-in writes how long it heard sound in each piece.
        assertEquals("12000 ms 600 ms\n600 ms", note.text)
        assertEquals(listOf(Mark(0, 8, 0, 12_600), Mark(9, 15, 12_600, 15_480), Mark(16, 22, 16_140, 17_700)), note.marks)
        assertTrue(note.hasAudio && !note.failed)
    }

    @Test
    fun failedNoteIsMarkedAndQueueGoesOn() {
        // The model's tokens file is gone after installing, so loading the recognizer throws.
        val tokens = File(ModelStore.path(Catalog.WHISPER_BASE, Role.TOKENS))
        tokens.delete()
        val bad = recordedNote(-10, 20, -10)
        Transcriber.onRecorded(bad)
        repeat(400) { if (app.notes.get(bad)?.failed != true) Thread.sleep(50) }
        val failed = app.notes.get(bad)!!
        assertTrue(failed.failed && failed.status == NoteStatus.NEW)
        RandomAccessFile(tokens, "rw").use { it.setLength(Catalog.WHISPER_BASE.file(Role.TOKENS).sizeBytes) }
        val good = recordedNote(-10, 20, -10)
        Transcriber.onRecorded(good)
        assertEquals("600 ms", waitDone(good).text)
    }
}
