/*
 * Keeps alarms in step with note reminders and shows the reminder notification. sync walks the
 * repository's current notes: it cancels alarms for notes with no reminder or with a deletion
 * time, fires overdue reminders at once, and schedules the rest with AlarmManager. fire clears a
 * one-off reminder or moves a repeating one forward in the repository, then posts a notification
 * built from the note text. Each note gets its own broadcast PendingIntent, told apart by a
 * per-note data URI.
 */
package ru.galrira.echo.remind

import android.app.AlarmManager
import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import ru.galrira.echo.EchoApp
import ru.galrira.echo.MainActivity
import ru.galrira.echo.R
import ru.galrira.echo.data.Note
import ru.galrira.echo.data.Repeat
import ru.galrira.echo.data.RuleEngine

private const val ACTION_REMIND = "ru.galrira.echo.REMIND"
private const val TAG = "EchoRemind"

/**
 * Напоминания по заметкам с повторениями: показ уведомления с текстом заметки
 * и сдвиг повторяющегося напоминания.
 */
object Reminders {

    /** Синхронизирует будильники с напоминаниями заметок: ставит будущие, прошедшие шлёт сразу, остальные снимает. */
    fun sync(context: Context) {
        val app = EchoApp.from(context)
        val am = context.getSystemService(AlarmManager::class.java)!!
        val now = System.currentTimeMillis()
        for (note in app.notes.notes.value) {
            val at = note.remindAt
            // Built for every note, even one without a reminder, because cancel needs a
            // PendingIntent that matches the one used when scheduling.
            val pi = pendingIntent(context, note.id)
            if (at == null || note.deletedAt != null) {
                am.cancel(pi)
                continue
            }
            // An overdue reminder, for example at = now - 1, is shown right away instead of being
            // scheduled in the past.
            if (at <= now) {
                fire(context, note)
            } else {
                // setAndAllowWhileIdle — срабатывает и в Doze.
                am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi)
            }
        }
    }

    /** Показывает уведомление-напоминание и, если задано, сдвигает следующее повторение. */
    internal fun fire(context: Context, note: Note) {
        val app = EchoApp.from(context)
        val at = note.remindAt
        // A repeating reminder moves to the next time computed from the old time, the repeat rule
        // and now. Every other case clears the reminder, so a one-off reminder fires only once.
        if (at != null && note.remindRepeat != Repeat.NONE) {
            val next = RuleEngine.nextRepeat(at, note.remindRepeat, System.currentTimeMillis())
            app.notes.setReminder(note.id, next, note.remindRepeat)
        } else {
            app.notes.setReminder(note.id, null)
        }
        val open = PendingIntent.getActivity(
            context, 0,
            Intent(context, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val body = note.text.ifBlank { context.getString(R.string.reminder_no_text) }
        val notification: Notification = NotificationCompat.Builder(context, "remind")
            .setSmallIcon(R.drawable.ic_stat_echo)
            .setContentTitle(context.getString(R.string.reminder_title))
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setContentIntent(open)
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH) // heads-up
            .setCategory(NotificationCompat.CATEGORY_REMINDER)
            .build()
        try {
            // The notification id comes from the note id, so a later reminder for the same note
            // replaces its earlier notification.
            NotificationManagerCompat.from(context).notify(note.id.hashCode(), notification)
        } catch (e: SecurityException) {
            Log.w(TAG, "уведомление не показано: ${e.message}") // нет разрешения POST_NOTIFICATIONS
        }
    }

    /**
     * The request code is 0 for every note, so the per-note data URI is what keeps each note's
     * PendingIntent separate for set and cancel.
     */
    private fun pendingIntent(context: Context, noteId: String): PendingIntent =
        PendingIntent.getBroadcast(
            context, 0,
            Intent(context, ReminderReceiver::class.java).setAction(ACTION_REMIND)
                .setData(Uri.parse("echo://remind/$noteId")),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
}
