/*
 * Checks rule logic in three steps. RuleMatcher decides whether text contains any keyword phrase.
 * RuleEngine computes reminder times for each RemindMode, including repeats. RuleEngine.apply
 * writes a rule's reminder onto a stored note and records the rule on it.
 */
package ru.galrira.echo.data

import androidx.test.core.app.ApplicationProvider
import java.util.Calendar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.galrira.echo.EchoApp

@RunWith(RobolectricTestRunner::class)
class RuleEngineTest {
    /**
     * Local time in millis for the given day at h:00. The month is 1-based, and clear() zeroes the
     * fields that set() does not touch.
     */
    private fun time(y: Int, m: Int, d: Int, h: Int) =
        Calendar.getInstance().apply { clear(); set(y, m - 1, d, h, 0) }.timeInMillis

    @Test
    fun keywordPhrasesMatchWordFormsInSequence() {
        // A keyword matches other endings of the same word. One matching list entry is enough, and
        // the words of a phrase must appear in order. A different word sharing only the start of
        // the stem does not match.
        assertTrue(RuleMatcher.matches("Срочно купить молока и хлеб", listOf("молоко")))
        assertTrue(RuleMatcher.matches("Buy boxes today", listOf("box")))
        assertTrue(RuleMatcher.matches("надо купить молоко", listOf("хлеб", "купить молоко")))
        assertFalse(RuleMatcher.matches("молоко купить", listOf("купить молоко")))
        assertFalse(RuleMatcher.matches("молочный коктейль", listOf("молоко")))
    }

    @Test
    fun remindTimeInEachModeAndRepeats() {
        val now = time(2025, 3, 10, 15)
        val after = Rule("r", remindMode = RemindMode.AFTER, delay = 2, delayUnit = DelayUnit.HOURS)
        // Two hours after now: 2 × 3,600,000 = 7,200,000 ms.
        assertEquals(now + 7_200_000, RuleEngine.remindTime(after, now))
        val at = Rule("r", remindMode = RemindMode.AT, daysAhead = 0, hour = 9)
        // At 15:00, today's 9:00 has already passed, so daysAhead 0 gives 9:00 the next day.
        assertEquals(time(2025, 3, 11, 9), RuleEngine.remindTime(at, now))
        val fixed = Rule("r", remindMode = RemindMode.FIXED, fixedAt = time(2025, 3, 1, 9))
        // A fixed time in the past with no repeat gives null. With WEEKLY, 1 March steps by 7 days
        // to 8 March, which is still before now, and then to 15 March.
        assertNull(RuleEngine.remindTime(fixed, now))
        assertEquals(time(2025, 3, 15, 9), RuleEngine.remindTime(fixed.copy(repeat = Repeat.WEEKLY), now))

        // DAILY from 1 March lands on the first 9:00 after 10 March 15:00, which is 11 March.
        assertEquals(time(2025, 3, 11, 9), RuleEngine.nextRepeat(time(2025, 3, 1, 9), Repeat.DAILY, now))
        // MONTHLY from 31 January falls on 28 February, the last day of that month in 2025.
        assertEquals(time(2025, 2, 28, 9), RuleEngine.nextRepeat(time(2025, 1, 31, 9), Repeat.MONTHLY, time(2025, 2, 10, 9)))
    }

    @Test
    fun matchingRuleSetsRepeatingReminderOnce() {
        val app = ApplicationProvider.getApplicationContext<EchoApp>()
        val rule = Rule("r1", keywords = listOf("молоко"), action = RuleAction.REMIND, delay = 1, repeat = Repeat.DAILY)
        app.rules.save(rule)
        app.notes.put(Note("n1", createdAt = 1L, text = "Купить молока"))
        // delay 1 with no unit given; the test checks only the repeat and the applied rule id.
        RuleEngine.apply(app, "n1")
        val note = app.notes.get("n1")!!
        assertEquals(Repeat.DAILY, note.remindRepeat)
        assertEquals(listOf("r1"), note.appliedRules)

        app.notes.setReminder("n1", null)
        // The note already lists r1 in appliedRules, so applying again after the reminder was
        // cleared does not set it back.
        RuleEngine.apply(app, "n1")
        assertNull(app.notes.get("n1")!!.remindAt)
    }
}
