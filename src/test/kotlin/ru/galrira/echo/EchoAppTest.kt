package ru.galrira.echo

import android.app.Notification
import android.app.NotificationManager
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import java.time.Duration
import java.util.Calendar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager
import ru.galrira.echo.data.Note
import ru.galrira.echo.data.NoteRepository
import ru.galrira.echo.data.Repeat
import ru.galrira.echo.remind.Reminders

@RunWith(RobolectricTestRunner::class)
class EchoAppTest {
    private val app = ApplicationProvider.getApplicationContext<EchoApp>()

    @Test
    fun savedNoteOutlivesRestartAndItsDailyReminderFiresThroughTheAlarm() {
        val nm = app.getSystemService(NotificationManager::class.java)!!
        listOf("record", "remind").forEach { assertNotNull(nm.getNotificationChannel(it)) }

        val at = System.currentTimeMillis() + 60_000
        val note = Note("n1", createdAt = 1L, text = "Купить молоко", remindAt = at, remindRepeat = Repeat.DAILY)
        app.notes.put(note)
        assertEquals(note, NoteRepository(app).get("n1"))

        // Будильник приходит в ReminderReceiver, когда наступает его время.
        ShadowAlarmManager.setAutoSchedule(true)
        Reminders.sync(app)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2))

        val shown = shadowOf(nm).allNotifications.single()
        assertEquals("Купить молоко", shown.extras.getString(Notification.EXTRA_TEXT))
        val nextDay = Calendar.getInstance().apply { timeInMillis = at; add(Calendar.DAY_OF_YEAR, 1) }.timeInMillis
        assertEquals(nextDay, app.notes.get("n1")!!.remindAt)
    }
}
