package ru.galrira.echo.data

import java.util.Calendar
import ru.galrira.echo.EchoApp
import ru.galrira.echo.remind.Reminders

/**
 * Применяет активные правила к заметке: подходит по ключевым словам — попадает
 * в папку, закрепляется, получает напоминание. Каждое правило срабатывает не
 * более одного раза (id копятся в [Note.appliedRules]).
 */
object RuleEngine {

    fun apply(app: EchoApp, noteId: String) {
        val note = app.notes.get(noteId) ?: return
        // Deleted notes are skipped, and so are blank ones, which could never match a keyword
        // anyway.
        if (note.deletedAt != null || note.text.isBlank()) return

        val folderIds = app.notes.folders.value.map { it.id }.toSet()
        val matched = app.rules.rules.value.filter { rule ->
            rule.isActive(folderIds) &&
                rule.id !in note.appliedRules &&
                RuleMatcher.matches(note.text, rule.keywords)
        }
        if (matched.isEmpty()) return

        app.notes.update(noteId) { current ->
            var updated = current
            val now = System.currentTimeMillis()
            for (rule in matched) {
                // Matched rules apply in list order, so a later MOVE or REMIND overwrites the
                // folder or reminder set by an earlier one.
                updated = when (rule.action) {
                    RuleAction.MOVE -> updated.copy(folderId = rule.folderId)
                    // An existing pin time is kept, so pinning an already pinned note leaves its
                    // pinnedAt unchanged.
                    RuleAction.PIN -> updated.copy(pinnedAt = updated.pinnedAt ?: now)
                    RuleAction.REMIND -> {
                        val at = remindTime(rule, now)
                        if (at == null) updated else updated.copy(remindAt = at, remindRepeat = rule.repeat)
                    }
                }
            }
            // Отмечаем применёнными все срабатывавшие, даже с неразрешимым
            // временем напоминания, — чтобы совпадение не повторялось без толку.
            updated.copy(appliedRules = updated.appliedRules + matched.map { it.id })
        }
        // Sync runs whenever a REMIND rule matched, even if its time resolved to null and the note
        // kept its reminder.
        if (matched.any { it.action == RuleAction.REMIND }) Reminders.sync(app)
    }

    /** Применить правила ко всем живым заметкам. Возвращает число изменённых. */
    fun applyAll(app: EchoApp): Int {
        var changed = 0
        for (n in app.notes.notes.value.filter { it.deletedAt == null }) {
            val fresh = app.notes.get(n.id) ?: continue
            // The count is based on appliedRules growing, so a note counts as changed whenever any
            // rule matched, even if no field changed.
            val before = fresh.appliedRules.size
            apply(app, n.id)
            val after = app.notes.get(n.id)?.appliedRules?.size ?: before
            if (after != before) changed++
        }
        return changed
    }

    /** Время напоминания по правилу или null, если разовое фиксированное время уже прошло. */
    fun remindTime(rule: Rule, now: Long): Long? {
        return when (rule.remindMode) {
            // A delay of 0 or less becomes 1, e.g. delay 2 with unit millis 3_600_000 gives now +
            // 7_200_000.
            RemindMode.AFTER -> now + rule.delay.coerceAtLeast(1) * rule.delayUnit.millis
            RemindMode.AT -> {
                val c = Calendar.getInstance().apply {
                    timeInMillis = now
                    // A negative daysAhead is treated as 0.
                    add(Calendar.DAY_OF_YEAR, rule.daysAhead.coerceAtLeast(0))
                    set(Calendar.HOUR_OF_DAY, rule.hour)
                    set(Calendar.MINUTE, rule.minute)
                    set(Calendar.SECOND, 0)
                    set(Calendar.MILLISECOND, 0)
                    // The result is strictly after now: at 15:00 with hour 9 and daysAhead 0,
                    // today's 09:00 has passed, so tomorrow's 09:00 is used.
                    if (timeInMillis <= now) add(Calendar.DAY_OF_YEAR, 1)
                }
                c.timeInMillis
            }
            RemindMode.FIXED -> when {
                rule.fixedAt > now -> rule.fixedAt
                // Прошедшее разовое — ждать нечего; периодическое уезжает в будущее.
                rule.repeat != Repeat.NONE -> nextRepeat(rule.fixedAt, rule.repeat, now)
                else -> null
            }
        }
    }

    /**
     * Ближайшее вхождение [start], которое даст [repeat], — позже [now]
     * (не более 5000 шагов).
     */
    fun nextRepeat(start: Long, repeat: Repeat, now: Long): Long {
        if (repeat == Repeat.NONE) return start
        val c = Calendar.getInstance().apply { timeInMillis = start }
        var guard = 0
        // The loop stops after 5000 steps, so a daily start more than about 13.7 years back can
        // still return a time at or before now.
        while (c.timeInMillis <= now && guard < 5000) {
            guard++
            when (repeat) {
                Repeat.DAILY -> c.add(Calendar.DAY_OF_YEAR, 1)
                Repeat.WEEKLY -> c.add(Calendar.DAY_OF_YEAR, 7)
                // Calendar clamps the day of the month: Jan 31 plus one month gives Feb 28 or 29,
                // and later steps keep that smaller day.
                Repeat.MONTHLY -> c.add(Calendar.MONTH, 1)
                Repeat.NONE -> {}
            }
        }
        return c.timeInMillis
    }
}
