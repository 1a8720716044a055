/*
 * Checks that the notification channels "record" and "remind" exist, and that a stored note reads
 * back through a fresh `NoteRepository`. It then checks that a daily reminder is scheduled as an
 * alarm at its time. The reminder is moved into the past and the alarm is fired. The test expects
 * one notification carrying the note's text, and a `remindAt` and next alarm moved one calendar
 * day ahead.
 */
package ru.galrira.echo

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import java.util.Calendar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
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
        // A new `NoteRepository` built from the app returns a note equal to the stored one.
        assertEquals(note, NoteRepository(app).get("n1"))

        // Будильник ставится на время напоминания; когда оно прошло, будильник приходит в ReminderReceiver.
        Reminders.sync(app)
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        val alarm = alarms.peekNextScheduledAlarm()!!
        // The alarm must trigger exactly at `at`, one minute after the note was built.
        assertEquals(at, alarm.triggerAtTime)
        val past = System.currentTimeMillis() - 1000
        // The reminder is moved to one second ago before the alarm fires, so the fired alarm finds
        // it already due.
        app.notes.setReminder("n1", past, Repeat.DAILY)
        alarms.fireAlarm(alarm)
        // Idling the main looper runs the delivery of the fired alarm, so the notification exists
        // before the next assertions.
        shadowOf(Looper.getMainLooper()).idle()

        val shown = shadowOf(nm).allNotifications.single()
        assertEquals("Купить молоко", shown.extras.getString(Notification.EXTRA_TEXT))
        // Example: `past` is now minus 1000 ms, and the expected value adds one calendar day to
        // it. With `Calendar`, a day that crosses a daylight-saving change keeps the local clock
        // time, so the gap may differ from 86,400,000 ms.
        val nextDay = Calendar.getInstance().apply { timeInMillis = past; add(Calendar.DAY_OF_YEAR, 1) }.timeInMillis
        assertEquals(nextDay, app.notes.get("n1")!!.remindAt)
        assertEquals(nextDay, alarms.peekNextScheduledAlarm()!!.triggerAtTime)
    }
}
