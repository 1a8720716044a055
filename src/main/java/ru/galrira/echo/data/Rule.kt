/*
 * Describes one serializable rule with defaults for every field but id, and decides whether it may
 * run against the known folder ids.
 */
package ru.galrira.echo.data

import kotlinx.serialization.Serializable

@Serializable
data class Rule(
    val id: String,
    val enabled: Boolean = true,
    val keywords: List<String> = emptyList(),
    val action: RuleAction = RuleAction.MOVE,
    val folderId: String? = null,
    val remindMode: RemindMode = RemindMode.AFTER,
    val delay: Int = 1,
    val delayUnit: DelayUnit = DelayUnit.HOURS,
    val daysAhead: Int = 1,
    val hour: Int = 9,
    val minute: Int = 0,
    val fixedAt: Long = 0L,
    val repeat: Repeat = Repeat.NONE,
) {
    /** Enabled, with at least one non-blank keyword, and a move rule must target a known folder. */
    fun isActive(folderIds: Set<String>): Boolean {
        if (!enabled) return false
        // A list such as [" "] is rejected just like an empty one.
        if (keywords.isEmpty() || keywords.all { it.isBlank() }) return false
        // A null folderId is never in the set, so a MOVE rule without a folder stays inactive.
        if (action == RuleAction.MOVE && folderId !in folderIds) return false
        return true
    }
}
