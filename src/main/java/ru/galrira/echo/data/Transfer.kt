/*
 * Moves notes in and out of the app through Storage Access Framework URIs on a shared background
 * scope. Audio import converts each picked file into a new note's WAV and hands it to
 * transcription. Text export writes every note that isn't deleted into one file. Backup writes a
 * zip with fixed entry names, and restore reads those same names back: it merges folders and
 * rules, adds only notes whose ids are not taken, then resyncs reminders. Each operation reports
 * its outcome with a toast posted to the main thread.
 */
package ru.galrira.echo.data

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.text.format.DateFormat
import android.util.Log
import android.widget.Toast
import java.util.Date
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import ru.galrira.echo.EchoApp
import ru.galrira.echo.R
import ru.galrira.echo.audio.AudioImport
import ru.galrira.echo.audio.RecordService
import ru.galrira.echo.audio.Wav
import ru.galrira.echo.remind.Reminders
import ru.galrira.echo.stt.Transcriber

/**
 * Перенос данных: импорт аудио (конвертация через [AudioImport.convert]) с последующей расшифровкой,
 * экспорт заметок текстом и резервная копия — zip с папками, правилами и заметками в JSON и аудио;
 * восстановление возвращает заметки, не перетирая существующие, после чего пересобираются напоминания [Reminders].
 * Всё идёт через ссылки Storage Access Framework и выполняется в фоновом scope.
 */
object Transfer {
    /**
     * SupervisorJob keeps the scope alive when one launched job fails, so later imports or exports
     * still run; IO suits the blocking stream work.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * ignoreUnknownKeys lets restore read entries with fields these classes lack; encodeDefaults
     * writes default-valued fields into the backup too.
     */
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }

    /**
     * Callers run on IO threads, so the toast is posted to the main looper, where toasts have to
     * be shown.
     */
    private fun toast(context: Context, text: String) {
        Handler(Looper.getMainLooper()).post {
            Toast.makeText(context.applicationContext, text, Toast.LENGTH_LONG).show()
        }
    }

    /** Импорт внешних аудиофайлов: конвертация каждого, затем расшифровка, как у обычной заметки. */
    fun importAudio(context: Context, uris: List<Uri>) {
        // An empty selection shows no toast and launches nothing.
        if (uris.isEmpty()) return
        val app = EchoApp.from(context)
        toast(context, context.getString(R.string.import_started, uris.size))
        scope.launch {
            var imported = 0
            for (uri in uris) {
                // Each URI gets a fresh id, and the converted audio is written to that id's file
                // before any note exists for it.
                val id = app.notes.newId()
                val dst = app.notes.audioFile(id)
                val samples = AudioImport.convert(context, uri, dst)
                // число отсчётов при 16000 в секунду → миллисекунды
                val durationMs = samples * 1000L / Wav.SAMPLE_RATE
                // Multiplying by 1000L makes the product a Long. At a rate of 16000, 4000 samples
                // give 250 ms, so the file is deleted and no note is made.
                if (durationMs < 300) {
                    dst.delete()
                    continue
                }
                // Включён режим записи в папку — новый файл кладётся в неё, если такая папка ещё существует.
                val folderId = RecordService.targetFolder?.takeIf { fid ->
                    app.notes.folders.value.any { it.id == fid }
                }
                // The note gets the import time, not the source file's time.
                app.notes.put(Note(id, System.currentTimeMillis(), durationMs, folderId = folderId))
                Transcriber.onRecorded(id)
                imported++
            }
            // Only files that were kept are counted; if every file was too short, the failure
            // message is shown.
            toast(context,
                if (imported > 0) context.getString(R.string.import_done, imported)
                else context.getString(R.string.import_failed))
        }
    }

    /** Экспорт всех неудалённых заметок одним текстовым файлом. */
    fun exportText(context: Context, uri: Uri, markdown: Boolean) {
        val app = EchoApp.from(context)
        scope.launch {
            val folders = folderNames(app)
            // Takes a snapshot of the notes, oldest first, skipping ones with deletedAt set.
            val notes = app.notes.notes.value.filter { it.deletedAt == null }.sortedBy { it.createdAt }
            val result = runCatching {
                // A null stream makes !! throw inside runCatching, so it ends up as the failure
                // toast; use closes the writer and flushes the buffer.
                context.contentResolver.openOutputStream(uri)!!.writer().buffered().use { out ->
                    for (note in notes) {
                        val date = DateFormat.format("yyyy-MM-dd HH:mm", Date(note.createdAt))
                        val folder = note.folderId?.let { folders[it] }
                        // The header is the formatted date plus " · " and the folder name, or just
                        // the date if the folder id matches no folder.
                        val header = if (folder != null) "$date · $folder" else date.toString()
                        // Markdown gives "## header", a blank line, the text, then a blank line;
                        // plain text gives the header line and the text followed by two blank
                        // lines. Blank text is written as a dash.
                        out.write(if (markdown) "## $header\n\n" else "$header\n")
                        out.write(note.text.ifBlank { "—" })
                        out.write(if (markdown) "\n\n" else "\n\n\n")
                    }
                }
            }
            if (result.isSuccess) toast(context, context.getString(R.string.export_done, notes.size))
            result.onFailure { Log.w(TAG, "экспорт текста не удался", it); toast(context, context.getString(R.string.export_failed)) }
        }
    }

    /** Копия: папки, правила и заметки в JSON, плюс аудио (если включено). */
    fun backup(context: Context, uri: Uri, withAudio: Boolean) {
        val app = EchoApp.from(context)
        scope.launch {
            // Unlike the text export, this applies no deletedAt filter, so deleted notes are saved
            // too.
            val notes = app.notes.notes.value
            val result = runCatching {
                // Entry names are fixed: folders.json, rules.json, notes/<id>.json and
                // audio/<id>.wav; restore matches on exactly these.
                ZipOutputStream(context.contentResolver.openOutputStream(uri)!!.buffered()).use { zip ->
                    zip.putNextEntry(ZipEntry("folders.json"))
                    zip.write(json.encodeToString(ListSerializer(Folder.serializer()), app.notes.folders.value).toByteArray())
                    zip.closeEntry()
                    zip.putNextEntry(ZipEntry("rules.json"))
                    zip.write(json.encodeToString(ListSerializer(Rule.serializer()), app.rules.rules.value).toByteArray())
                    zip.closeEntry()
                    for (note in notes) {
                        zip.putNextEntry(ZipEntry("notes/${note.id}.json"))
                        zip.write(json.encodeToString(Note.serializer(), note).toByteArray())
                        zip.closeEntry()
                        val wav = app.notes.audioFile(note.id)
                        // Audio is stored only when the flag is set, the note claims audio and the
                        // file exists, so audio entries are a subset of the note entries.
                        if (withAudio && note.hasAudio && wav.exists()) {
                            zip.putNextEntry(ZipEntry("audio/${note.id}.wav"))
                            wav.inputStream().use { it.copyTo(zip) }
                            zip.closeEntry()
                        }
                    }
                }
            }
            if (result.isSuccess) toast(context, context.getString(R.string.backup_done, notes.size))
            result.onFailure { Log.w(TAG, "копия не удалась", it); toast(context, context.getString(R.string.export_failed)) }
        }
    }

    /** Восстановление: зеркало копии zip; существующие заметки не перетираются. */
    fun restore(context: Context, uri: Uri) {
        val app = EchoApp.from(context)
        scope.launch {
            var imported = 0
            val result = runCatching {
            // Notes are collected first and stored only after the whole zip is read, so audio
            // entries can match their notes whatever the entry order.
            val metas = HashMap<String, Note>()
            val audioIds = HashSet<String>()
            ZipInputStream(context.contentResolver.openInputStream(uri)!!.buffered()).use { zip ->
                while (true) {
                    val entry = zip.nextEntry ?: break
                    val name = entry.name
                    when {
                        // Folders and rules are merged as soon as their entry is read, before any
                        // note is stored.
                        name == "folders.json" ->
                            app.notes.mergeFolders(json.decodeFromString(ListSerializer(Folder.serializer()), zip.readBytes().decodeToString()))
                        name == "rules.json" ->
                            app.rules.merge(json.decodeFromString(ListSerializer(Rule.serializer()), zip.readBytes().decodeToString()))
                        name.startsWith("notes/") && name.endsWith(".json") -> {
                            val note = json.decodeFromString(Note.serializer(), zip.readBytes().decodeToString())
                            // Keyed by the id inside the JSON, not by the entry name; with
                            // duplicates, the later entry wins.
                            metas[note.id] = note
                        }
                        name.startsWith("audio/") && name.endsWith(".wav") -> {
                            val id = name.removePrefix("audio/").removeSuffix(".wav")
                            // только буквы и цифры — имя файла не может выйти за папку аудио
                            if (id.isNotEmpty() && id.all(Char::isLetterOrDigit) && app.notes.get(id) == null) {
                                // copyTo on the zip stream reads only up to the end of the current
                                // entry.
                                app.notes.audioFile(id).outputStream().use { zip.copyTo(it) }
                                audioIds += id
                            }
                        }
                    }
                }
            }
            for ((id, note) in metas) {
                // Уже существующие не перетираем.
                if (app.notes.get(id) == null) {
                    // hasAudio stays true only if the note claims audio and its file was actually
                    // restored; a note that claims audio but had none in the zip comes back with
                    // hasAudio false.
                    val hasAudio = id in audioIds && note.hasAudio
                    // Прерванная расшифровка возвращается в исходное состояние.
                    val transcribing = note.status == NoteStatus.QUEUED || note.status == NoteStatus.TRANSCRIBING
                    app.notes.put(note.copy(
                        hasAudio = hasAudio,
                        status = if (transcribing) NoteStatus.NEW else note.status,
                    ))
                    imported++
                }
            }
            // аудио, чьей заметки не оказалось в копии
            for (id in audioIds) if (id !in metas) app.notes.audioFile(id).delete()
            }
            if (result.isSuccess) {
                toast(context, context.getString(R.string.restore_done, imported))
                // Reminders are resynced only after a successful restore, once all restored notes
                // are stored.
                Reminders.sync(context)
            }
            result.onFailure { Log.w(TAG, "восстановление не удалось", it); toast(context, context.getString(R.string.restore_failed)) }
        }
    }

    /**
     * Maps folder id to name; with duplicate ids, associate keeps the last one.
     */
    private fun folderNames(app: EchoApp): Map<String, String> =
        app.notes.folders.value.associate { it.id to it.name }
}

private const val TAG = "EchoTransfer"
