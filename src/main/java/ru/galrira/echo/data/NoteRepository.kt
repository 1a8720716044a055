/*
 * Keeps notes as one JSON file per note, plus one WAV file per note for audio, and keeps folders
 * in a single folders.json; both lists are exposed as StateFlows. Construction loads everything,
 * resets interrupted transcriptions to NEW, turns unmatched audio into notes and purges old trash.
 * Note changes go through `update` and `put`, which write the file and then republish the list
 * sorted newest first. Folder changes go through `saveFolders`, which writes a temp file, renames
 * it and then publishes.
 */
package ru.galrira.echo.data

import android.content.Context
import android.util.Log
import java.io.File
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import ru.galrira.echo.audio.Wav

class NoteRepository(context: Context) {
    /**
     * `ignoreUnknownKeys` lets files with extra fields still load, and `encodeDefaults` writes
     * every field even when it equals its default.
     */
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }
    private val notesDir = File(context.filesDir, "notes").apply { mkdirs() }
    private val audioDir = File(context.filesDir, "audio").apply { mkdirs() }

    private val _notes = MutableStateFlow<List<Note>>(emptyList())
    val notes: StateFlow<List<Note>> = _notes.asStateFlow()

    /**
     * Takes a random UUID, removes its dashes to get 32 hex characters and keeps the first 16;
     * folders use these ids too.
     */
    fun newId(): String = UUID.randomUUID().toString().replace("-", "").take(16)

    /**
     * Audio sits at <id>.wav, so removing it needs only the note id.
     */
    fun audioFile(id: String) = File(audioDir, "$id.wav")
    fun get(id: String) = _notes.value.firstOrNull { it.id == id }

    /**
     * Writes the file first, then replaces any note with the same id and re-sorts by `createdAt`
     * descending; an unknown id simply adds the note.
     */
    @Synchronized
    fun put(note: Note) {
        write(note)
        val rest = _notes.value.filter { it.id != note.id }
        _notes.value = (rest + note).sortedByDescending { it.createdAt }
    }

    /**
     * Returns null for an unknown id. It returns the transformed note even when nothing changed,
     * but writes and republishes only when data-class equality differs.
     */
    @Synchronized
    fun update(id: String, transform: (Note) -> Note): Note? {
        val current = get(id) ?: return null
        val next = transform(current)
        if (next != current) put(next)
        return next
    }

    @Synchronized
    fun delete(id: String) {
        File(notesDir, "$id.json").delete()
        audioFile(id).delete()
        _notes.value = _notes.value.filter { it.id != id }
    }

    /* ---- папки ---- */

    private val foldersFile = File(context.filesDir, "folders.json")
    private val _folders = MutableStateFlow<List<Folder>>(emptyList())
    val folders: StateFlow<List<Folder>> = _folders.asStateFlow()

    // load() читает foldersFile, поэтому запускается после объявления всех полей.
    init { load() }

    @Synchronized
    fun addFolder(name: String): Folder {
        // The name is trimmed, but an empty or duplicate name is accepted as given.
        val folder = Folder(newId(), name.trim())
        saveFolders(_folders.value + folder)
        return folder
    }

    @Synchronized
    fun renameFolder(id: String, name: String) {
        saveFolders(_folders.value.map { if (it.id == id) it.copy(name = name.trim()) else it })
    }

    @Synchronized
    fun updateFolder(id: String, name: String, wallpaper: Int?, icon: String?) {
        // Пустое имя не трогает прежнее.
        saveFolders(_folders.value.map {
            // Wallpaper and icon are replaced as passed, so null clears them.
            if (it.id == id) it.copy(name = name.trim().ifEmpty { it.name }, wallpaper = wallpaper, icon = icon) else it
        })
    }

    /** Перестановка папок: неизвестные id пропускаются, папки, не упомянутые в order,
     *  остаются в хвосте. */
    @Synchronized
    fun reorderFolders(order: List<String>) {
        // Example: folders [a,b,c] with order [c,x,a] give moved [c,a] (x is unknown) and rest
        // [b], so the result is [c,a,b]. An unchanged order writes nothing.
        val list = _folders.value
        val byId = list.associateBy { it.id }
        val moved = order.mapNotNull { byId[it] }
        val rest = list.filter { it.id !in order }
        val next = moved + rest
        if (next != list) saveFolders(next)
    }

    @Synchronized
    fun setFolderWallpaper(id: String, wallpaper: Int?) {
        saveFolders(_folders.value.map { if (it.id == id) it.copy(wallpaper = wallpaper) else it })
    }

    /** Удаление папки. Её заметки не удаляются, а отвязываются от папки. */
    @Synchronized
    fun deleteFolder(id: String) {
        saveFolders(_folders.value.filter { it.id != id })
        // The folder list is saved first; each affected note then goes through `update`, so its
        // file is rewritten with `folderId` null.
        _notes.value.filter { it.folderId == id }.forEach { update(it.id) { n -> n.copy(folderId = null) } }
    }

    @Synchronized
    fun moveToFolder(ids: Collection<String>, folderId: String?) {
        ids.forEach { id -> update(id) { it.copy(folderId = folderId) } }
    }

    /**
     * Writes folders.json.tmp and renames it over folders.json. If the rename fails, a warning is
     * logged and the new list is still published in memory.
     */
    private fun saveFolders(list: List<Folder>) {
        val tmp = File(foldersFile.parentFile, foldersFile.name + ".tmp")
        tmp.writeText(json.encodeToString(ListSerializer(Folder.serializer()), list))
        if (!tmp.renameTo(foldersFile)) Log.w(TAG, "не удалось сохранить папки")
        _folders.value = list
    }

    /** Мягкое удаление: заметка уходит в корзину, закрепление и напоминание снимаются. */
    fun trash(id: String) {
        // `load` purges the note once this `deletedAt` stamp is older than `TRASH_DAYS`.
        update(id) { it.copy(deletedAt = System.currentTimeMillis(), pinnedAt = null, remindAt = null) }
    }
    fun setPinned(id: String, pinned: Boolean) {
        // `pinnedAt` stores the pin time, and null means unpinned.
        update(id) { it.copy(pinnedAt = if (pinned) System.currentTimeMillis() else null) }
    }
    fun setDone(id: String, done: Boolean) {
        update(id) { it.copy(done = done) }
    }

    fun setReminder(id: String, time: Long?, repeat: Repeat = Repeat.NONE) {
        // A null time also resets repeat to NONE, so no repeat is kept without a time.
        update(id) { it.copy(remindAt = time, remindRepeat = if (time == null) Repeat.NONE else repeat) }
    }
    fun restore(id: String) {
        update(id) { it.copy(deletedAt = null) }
    }

    /** Правка даты создания; от неё зависит порядок сортировки. */
    fun setCreatedAt(id: String, millis: Long) {
        update(id) { it.copy(createdAt = millis) }
    }

    /** Правка текста пользователем: старые пометки сбрасываются, edited ставится в true,
     *  новая заметка с непустым текстом становится DONE. */
    fun setText(id: String, text: String) {
        update(id) {
            // Equal text returns the same note, so `update` writes nothing and the marks are kept.
            if (it.text == text) it
            else it.copy(
                text = text,
                status = if (it.status == NoteStatus.NEW && text.isNotBlank()) NoteStatus.DONE else it.status,
                edited = true, marks = emptyList(),
            )
        }
    }

    /* ---- подчистка памяти ---- */

    @Synchronized
    fun dropAudio(id: String) {
        // hasAudio снимается после удаления файла.
        audioFile(id).delete()
        update(id) { it.copy(hasAudio = false) }
    }

    /** Сносит аудио готовых текстовых заметок вне корзины; возвращает число освобождённых байт. */
    @Synchronized
    fun dropTranscribedAudio(): Long {
        var freed = 0L
        // Each size is read before `dropAudio` deletes that file; a missing file adds 0 because
        // `File.length` returns 0.
        _notes.value.filter { it.deletedAt == null && it.hasAudio && it.status == NoteStatus.DONE && it.text.isNotBlank() }
            .forEach { note -> freed += audioFile(note.id).length(); dropAudio(note.id) }
        return freed
    }

    /** Импорт папок: добавляются только папки с новыми id, существующие не меняются. */
    @Synchronized
    fun mergeFolders(incoming: List<Folder>) {
        // Only ids are compared, so an incoming folder with a known id but a new name is ignored.
        val known = _folders.value.map { it.id }.toSet()
        val fresh = incoming.filterNot { it.id in known }
        if (fresh.isNotEmpty()) saveFolders(_folders.value + fresh)
    }

    /**
     * Ids without an audio file add 0 to the sum.
     */
    fun audioBytes(ids: Collection<String>): Long = ids.sumOf { audioFile(it).length() }

    private fun write(note: Note) {
        val tmp = File(notesDir, "${note.id}.json.tmp")
        tmp.writeText(json.encodeToString(Note.serializer(), note))
        // Запись через временный файл с последующим переименованием.
        if (!tmp.renameTo(File(notesDir, "${note.id}.json")))
            Log.w(TAG, "не удалось сохранить заметку ${note.id}")
    }

    private fun load() {
        if (foldersFile.exists()) {
            // An unreadable folders file gives an empty list. The file itself is left on disk
            // until the next `saveFolders` overwrites it.
            _folders.value = runCatching {
                json.decodeFromString(ListSerializer(Folder.serializer()), foldersFile.readText())
            }.onFailure { e ->
                Log.w(TAG, "не читаются папки: ${e.message}")
            }.getOrDefault(emptyList())
        }
        // Only names ending in .json are read, so leftover .json.tmp files are skipped; an
        // unparsable note is logged and dropped, but its file stays.
        val loaded = (notesDir.listFiles { f -> f.name.endsWith(".json") } ?: emptyArray())
            .mapNotNull { f ->
                runCatching { json.decodeFromString(Note.serializer(), f.readText()) }
                    .onFailure { e -> Log.w(TAG, "не читается ${f.name}: ${e.message}") }
                    .getOrNull()
            }
            // Заметки, оставшиеся в очереди или в обработке с прошлого запуска, возвращаются в NEW.
            .map { n ->
                if (n.status == NoteStatus.QUEUED || n.status == NoteStatus.TRANSCRIBING)
                    // The reset is written back so the file on disk matches memory.
                    n.copy(status = NoteStatus.NEW).also { write(it) } else n
            }

        // Аудио без заметки: для записи создаётся новая заметка.
        val known = loaded.mapTo(HashSet()) { it.id }
        // Example: audio/ab12.wav with no matching note becomes a NEW note dated by the file's
        // modification time.
        val orphans = (audioDir.listFiles { f -> f.name.endsWith(".wav") } ?: emptyArray())
            .filter { it.nameWithoutExtension !in known }
            .mapNotNull { f ->
                // Обрывок короче 500 мс удаляется.
                if (Wav.durationMs(f) < 500) { f.delete(); return@mapNotNull null }
                runCatching { Wav.fixHeader(f) }   // исправление заголовка WAV, ошибки игнорируются
                Note(id = f.nameWithoutExtension, createdAt = f.lastModified(), durationMs = Wav.durationMs(f))
                    .also { write(it) }
            }

        // With `TRASH_DAYS` at 30, the cutoff is now minus 2,592,000,000 ms. A note trashed 31
        // days ago is purged with its audio, while one trashed 29 days ago is kept.
        val cutoff = System.currentTimeMillis() - TRASH_DAYS * 86_400_000L
        val all = loaded + orphans
        val (expired, kept) = all.partition { it.deletedAt != null && it.deletedAt < cutoff }
        expired.forEach { File(notesDir, "${it.id}.json").delete(); audioFile(it.id).delete() }
        // Loaded and recovered notes share the newest-first order that `put` maintains.
        _notes.value = kept.sortedByDescending { it.createdAt }
    }

    companion object {
        const val TRASH_DAYS = 30
    }
}

private const val TAG = "EchoNotes"
