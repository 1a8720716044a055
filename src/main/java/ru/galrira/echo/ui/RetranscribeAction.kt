package ru.galrira.echo.ui

import androidx.compose.runtime.MutableState

import ru.galrira.echo.data.Note
import ru.galrira.echo.stt.SpeechModel
import ru.galrira.echo.stt.Transcriber

// Without a speech model opens settings; edited notes ask for confirmation before being transcribed again.
internal class RetranscribeAction(
    private val activeModel: SpeechModel?,
    private val onOpenSettings: () -> Unit,
    private val note: Note,
    private val confirmRetranscribe: MutableState<String?>,
) : () -> Unit {

    override fun invoke() {
        perform()
    }

    fun perform() {
        // Order matters: a missing model opens settings even for edited notes, and nothing is
        // enqueued then.
        if (activeModel == null) onOpenSettings()
        else if (note.edited) confirmRetranscribe.value = note.id
        else Transcriber.enqueue(note.id)
    }
}
