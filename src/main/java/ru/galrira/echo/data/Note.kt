package ru.galrira.echo.data

import kotlinx.serialization.Serializable

/**
 * A voice note.
 *
 * @property id note id.
 * @property hasAudio whether the note has an audio recording.
 * @property text the note's text.
 * @property status lifecycle marker; see [NoteStatus].
 * @property failed true when processing of the note failed.
 * @property deletedAt time the note was deleted, or null for a live note.
 * @property folderId id of the [Folder] this note is filed into, or null for no folder.
 * @property pinnedAt time the note was pinned, or null.
 * @property remindAt time of an optional reminder, or null.
 * @property edited true when the user edited the text.
 * @property marks marks on the text (see [Mark]); empty means no marks.
 * @property remindRepeat recurrence for the reminder; [Repeat.NONE] = one-time.
 * @property appliedRules ids of rules already applied to this note.
 */
@Serializable
data class Note(
    val id: String,
    val createdAt: Long,
    val durationMs: Long = 0L,
    val hasAudio: Boolean = true,
    val text: String = "",
    val status: NoteStatus = NoteStatus.NEW,
    val failed: Boolean = false,
    val deletedAt: Long? = null,
    val folderId: String? = null,
    val pinnedAt: Long? = null,
    val remindAt: Long? = null,
    val edited: Boolean = false,
    val marks: List<Mark> = emptyList(),
    val remindRepeat: Repeat = Repeat.NONE,
    val appliedRules: List<String> = emptyList(),
    val done: Boolean = false,
)
