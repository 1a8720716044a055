package ru.galrira.echo.remind

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import ru.galrira.echo.EchoApp

/**
 * Принимает будильники напоминаний (echo://remind/<id заметки>) и показывает
 * напоминание по заметке через [Reminders.fire].
 */
class ReminderReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val id = intent.data?.lastPathSegment ?: return
        // Заметку могли удалить совсем, пока ждал будильник.
        val note = EchoApp.from(context).notes.get(id) ?: return
        Reminders.fire(context, note)
        Reminders.sync(context)
    }
}
