package ru.galrira.echo.stt

import android.util.Log
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import ru.galrira.echo.EchoApp
import ru.galrira.echo.data.NoteStatus
import ru.galrira.echo.data.RuleEngine

private const val TAG = "EchoTranscriber"

/**
 * Фоновая расшифровка заметок через FIFO-очередь. Когда очередь пустеет,
 * сеанс распознавания освобождается.
 */
object Transcriber {
    private lateinit var app: EchoApp
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /**
     * With an unlimited buffer, trySend never fails for lack of room.
     */
    private val queue = Channel<String>(Channel.UNLIMITED)
    // число заметок, поставленных в очередь и ещё не обработанных
    internal val waiting = AtomicInteger(0)

    private val _progress = MutableStateFlow<TranscribeProgress?>(null)
    val progress: StateFlow<TranscribeProgress?> = _progress.asStateFlow()

    fun init(app: EchoApp) {
        this.app = app
        scope.launch {
            for (id in queue) {
                process(id)
                // The counter is decremented only after a note is fully processed, so the session
                // is released only when nothing is queued or running.
                if (waiting.decrementAndGet() == 0) Speech.release()
            }
        }
        enqueuePending()
    }

    /** Добавляет заметку в очередь, если есть активная модель и у заметки есть аудио. */
    fun enqueue(id: String) {
        if (ModelStore.active() == null) return
        val note = app.notes.get(id) ?: return
        // заметки, уже стоящие в очереди или в работе, повторно не ставим
        if (!note.hasAudio || note.status == NoteStatus.QUEUED || note.status == NoteStatus.TRANSCRIBING) return
        app.notes.update(id) { it.copy(status = NoteStatus.QUEUED, failed = false, edited = false) }
        // The counter is raised before sending, so the worker's decrement after processing never
        // brings it to zero while this note is still pending.
        waiting.incrementAndGet()
        queue.trySend(id)
    }

    /** Вызывается после записи аудио; ставит заметку в очередь при включённой авто-расшифровке. */
    fun onRecorded(id: String) {
        if (app.settings.autoTranscribe.value) enqueue(id)
    }

    /** Ставит в очередь новые неудалённые заметки с аудио и без сбоя, начиная со старых. */
    fun enqueuePending() {
        if (!app.settings.autoTranscribe.value) return
        app.notes.notes.value
            .filter { it.status == NoteStatus.NEW && it.hasAudio && !it.failed && it.deletedAt == null }
            .sortedBy { it.createdAt }
            .forEach { enqueue(it.id) }
    }

    private suspend fun process(id: String) {
        val model = ModelStore.active()
        val file = app.notes.audioFile(id)
        if (model == null || !file.exists()) {
            // Going back to NEW keeps the note from staying QUEUED, so it can be enqueued again
            // later.
            app.notes.update(id) { it.copy(status = NoteStatus.NEW) }
            return
        }
        // A null result from update means the note is not transcribed at all.
        if (app.notes.update(id) { it.copy(status = NoteStatus.TRANSCRIBING) } == null) return
        _progress.value = TranscribeProgress(id, 0f)
        try {
            val t = Speech.transcribeFile(model, app.speechLanguage(), file) { done ->
                _progress.value = TranscribeProgress(id, done)
            }
            val text = t.text
            app.notes.update(id) { it.copy(text = text, status = NoteStatus.DONE, failed = false, marks = t.marks) }
            if (text.isNotBlank()) RuleEngine.apply(app, id)
            // Audio is kept when the text is blank, so the note can still be transcribed again.
            if (text.isNotBlank() && !app.settings.keepAudio.value) app.notes.dropAudio(id)
        } catch (e: Throwable) {
            // сбой одной заметки не останавливает очередь: она помечается как неудачная
            Log.e(TAG, "расшифровка $id сорвалась", e)
            // After a failure the session is released, so the next note starts with a fresh one.
            Speech.release()
            app.notes.update(id) { it.copy(status = NoteStatus.NEW, failed = true) }
        } finally {
            _progress.value = null
        }
    }
}
