/*
 * Exercises RecordService under Robolectric the way Android would drive it. The start, stop,
 * pause, resume and cancel calls queue intents on the application; deliver() hands each queued
 * intent to one service instance, and finish() then waits for the recording thread to end and the
 * result to be saved. A shadow AudioRecord source, Mic, supplies the samples a test pushes with
 * say(), which blocks until the recording thread has drained them, so elapsed time and saved audio
 * are exact. Every test starts from an empty RecordState with RECORD_AUDIO granted, and checks the
 * outcome through the app's notes, audio folder, widget icon and toasts.
 */
package ru.galrira.echo.audio

import android.Manifest
import android.appwidget.AppWidgetManager
import android.os.Looper
import android.widget.ImageView
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowToast
import ru.galrira.echo.EchoApp
import ru.galrira.echo.QuickRecordActivity
import ru.galrira.echo.R
import ru.galrira.echo.RecordWidget

@RunWith(RobolectricTestRunner::class)
class RecordServiceTest {
    private val app = ApplicationProvider.getApplicationContext<EchoApp>()
    private val mic = Mic()
    /**
     * Null until the first delivered intent builds and creates the service; every later intent
     * goes to that same instance through onStartCommand.
     */
    private var service: ServiceController<RecordService>? = null

    @Before
    fun setUp() {
        // The state flow lives on the companion object and outlives a test, so it is reset here;
        // otherwise an earlier test's active flag or notice would carry over.
        RecordService.state.value = RecordState()
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // Every AudioRecord the service opens reads from this single Mic.
        ShadowAudioRecord.setSourceProvider { mic }
    }

    @Test
    fun holdToRecordSavesNoteWithRecordedSamples() {
        // 16,000 samples, which the test expects to be 1000 ms. Values step by 100 from -10,000 to
        // 9,900 and repeat every 200 samples, so the saved bytes can be compared one for one.
        val samples = ShortArray(16_000) { (it % 200 * 100 - 10_000).toShort() }
        RecordService.start(app)
        // The start intent must be delivered before say(); with no recording thread reading, say()
        // would never return.
        deliver()
        mic.say(samples)
        RecordService.stop(app)
        finish()

        val note = app.notes.notes.value.single()
        assertEquals(1000L, note.durationMs)
        val wav = app.notes.audioFile(note.id).readBytes()
        // Bytes 40–43 of the WAV header hold the data size: 16,000 samples × 2 bytes = 32,000.
        assertEquals(32_000, ByteBuffer.wrap(wav, 40, 4).order(ByteOrder.LITTLE_ENDIAN).int)
        assertArrayEquals(pcm(samples), wav.copyOfRange(Wav.HEADER_BYTES, wav.size))
    }

    @Test
    fun cancelLeavesNoNoteAndNoFile() {
        RecordService.start(app)
        deliver()
        mic.say(ShortArray(16_000))
        RecordService.cancel(app)
        finish()

        assertTrue(app.notes.notes.value.isEmpty())
        // list() returns null when the folder is missing, so the !! also requires the audio folder
        // to exist.
        assertTrue(File(app.filesDir, "audio").list()!!.isEmpty())
    }

    @Test
    fun pauseDoesNotCountInDuration() {
        RecordService.start(app)
        deliver()
        mic.say(ShortArray(16_000))
        // The 16,000 samples before the pause count as 1000 ms. The 16,000 spoken while paused are
        // read but not counted. The 8,000 after resume add 500 ms, for a total of 1500.
        RecordService.pause(app)
        deliver()
        assertTrue(RecordService.state.value.paused)
        mic.say(ShortArray(16_000))
        RecordService.resume(app)
        deliver()
        mic.say(ShortArray(8_000))
        assertEquals(1500L, RecordService.state.value.elapsedMs)
        RecordService.stop(app)
        finish()

        assertEquals(1500L, app.notes.notes.value.single().durationMs)
    }

    @Test
    fun tooShortRecordingGivesNoticeAndNoNote() {
        RecordService.start(app)
        deliver()
        // A quarter second, too short to keep. The expected state is a default RecordState
        // carrying only the TOO_SHORT notice.
        mic.say(ShortArray(4_000))
        RecordService.stop(app)
        finish()

        assertEquals(RecordState(notice = RecordNotice.TOO_SHORT), RecordService.state.value)
        assertTrue(app.notes.notes.value.isEmpty())
        assertTrue(File(app.filesDir, "audio").list()!!.isEmpty())
    }

    @Test
    fun widgetShowsStopWhileRecording() {
        val widgets = shadowOf(AppWidgetManager.getInstance(app))
        val id = widgets.createWidget(RecordWidget::class.java, R.layout.widget_record)
        // Reads the resource id that the widget icon's drawable was built from; it is re-read
        // after every state change.
        fun icon() = shadowOf(widgets.getViewFor(id).findViewById<ImageView>(R.id.widget_icon)!!.drawable).createdFromResId

        assertEquals(R.drawable.ic_widget_mic, icon())
        RecordService.start(app)
        deliver()
        assertEquals(R.drawable.ic_widget_stop, icon())
        RecordService.stop(app)
        finish()
        assertEquals(R.drawable.ic_widget_mic, icon())
    }

    @Test
    fun quickRecordStartsThenStopsRecording() {
        // Each launch finishes at once. The first launch turns recording on and the second turns
        // it off; the service intents it sends are handled by deliver() and finish().
        assertTrue(Robolectric.buildActivity(QuickRecordActivity::class.java).setup().get().isFinishing)
        deliver()
        assertTrue(RecordService.state.value.active)
        assertEquals(app.getString(R.string.toast_record_started), ShadowToast.getTextOfLatestToast())
        mic.say(ShortArray(16_000))

        assertTrue(Robolectric.buildActivity(QuickRecordActivity::class.java).setup().get().isFinishing)
        finish()
        assertEquals(app.getString(R.string.toast_record_stopped), ShadowToast.getTextOfLatestToast())
        assertEquals(1000L, app.notes.notes.value.single().durationMs)
    }

    /** Передаёт сервису команды, отправленные приложением, как это сделал бы Android. */
    private fun deliver() {
        // Keeps going until no started-service intent is left, so several queued commands are
        // delivered in the order they were sent.
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: return
            val running = service
            if (running == null) service = Robolectric.buildService(RecordService::class.java, intent).create().startCommand(0, 0)
            else running.get().onStartCommand(intent, 0, 0)
        }
    }

    /** Доставляет stop/cancel и ждёт, пока поток записи закончит и сервис сохранит результат. */
    private fun finish() {
        deliver()
        // Gives the recording thread at most five seconds to stop.
        val until = System.currentTimeMillis() + 5_000
        while (RecordService.state.value.active && System.currentTimeMillis() < until) {
            // Idling the main looper runs work posted there, such as saving the note, which would
            // otherwise never run on the test thread.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        // Fails when the deadline passed with the recording still active.
        assertEquals(false, RecordService.state.value.active)
    }

    /**
     * Converts samples to little-endian bytes, two per sample; used both to feed Mic and to build
     * the expected WAV data.
     */
    private fun pcm(samples: ShortArray): ByteArray =
        ByteBuffer.allocate(samples.size * 2).order(ByteOrder.LITTLE_ENDIAN)
            .apply { asShortBuffer().put(samples) }.array()

    /** Микрофон: отдаёт сказанное в него, а когда нечего отдать — ничего. */
    private inner class Mic : ShadowAudioRecord.AudioRecordSource {
        // Bytes not yet read, guarded by the Mic's monitor together with heard, which is set when
        // a read finds nothing left.
        private val pending = ArrayDeque<Byte>()
        private var heard = false

        /** Кладёт отсчёты и ждёт, пока поток записи их прочтёт и вернётся за новыми. */
        fun say(samples: ShortArray) {
            // heard is cleared after the bytes are queued, so the wait below ends only once a
            // later read has emptied the queue and come back with nothing.
            synchronized(this) { pcm(samples).forEach { pending.addLast(it) }; heard = false }
            while (!synchronized(this) { heard }) Thread.sleep(2)
        }

        override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean): Int {
            val n = synchronized(this) {
                var n = 0
                // Copies as many bytes as fit and are pending; a read shorter than requested is
                // allowed.
                while (n < sizeInBytes && pending.isNotEmpty()) audioData[offsetInBytes + n++] = pending.removeFirst()
                if (n == 0) heard = true
                n
            }
            // The empty-read sleep happens outside the lock, so the reader does not spin and say()
            // is never held up.
            if (n == 0) Thread.sleep(1)
            return n
        }
    }
}
