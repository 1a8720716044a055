package ru.galrira.echo.stt

import android.app.ActivityManager
import android.os.Build
import android.util.Log
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import ru.galrira.echo.EchoApp

private const val TAG = "EchoModels"

/**
 * Скачивание моделей распознавания речи в память приложения и учёт уже установленных.
 * Загрузка идёт в файл .part и при повторном запуске продолжается с места обрыва.
 */
object ModelStore {

    /** Запас свободного места сверх оставшегося размера модели. */
    private const val SPACE_RESERVE = 100L * 1024 * 1024

    private lateinit var app: EchoApp
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var job: Job? = null

    private val _installed = MutableStateFlow<Set<String>>(emptySet())
    val installed: StateFlow<Set<String>> = _installed.asStateFlow()

    private val _download = MutableStateFlow<DownloadState?>(null)
    val download: StateFlow<DownloadState?> = _download.asStateFlow()

    fun init(app: EchoApp) {
        this.app = app
        refresh()
    }

    fun dir(model: SpeechModel): File = File(app.filesDir, "models/${model.id}").apply { mkdirs() }

    fun path(model: SpeechModel, role: Role): String =
        File(dir(model), model.file(role).name).absolutePath

    /** Все ли файлы модели скачаны целиком. */
    fun isReady(model: SpeechModel): Boolean = model.id in installed.value

    /** Выбранная модель, если она скачана и поддерживает текущий язык речи. */
    fun active(): SpeechModel? {
        val model = Catalog.byId(app.settings.modelId.value) ?: return null
        return model.takeIf { isReady(it) && it.supports(app.speechLanguage()) }
    }

    /** Общая память устройства в МБ, не процесса. На Android 14+ берём advertisedMem. */
    fun deviceRamMb(): Int {
        val info = ActivityManager.MemoryInfo()
        app.getSystemService(ActivityManager::class.java)!!.getMemoryInfo(info)
        val totalBytes = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
            info.advertisedMem else info.totalMem
        return (totalBytes / 1024 / 1024).toInt()
    }

    /** Модель по умолчанию для языка с учётом памяти устройства. */
    fun recommended(language: String): SpeechModel? = Catalog.recommend(language, deviceRamMb())

    /** Сколько байт модели уже на диске: готовый файл считаем целиком, недокачанный — по длине .part. */
    internal fun downloadedBytes(model: SpeechModel): Long =
        model.files.sumOf { f -> if (File(dir(model), f.name).exists()) f.sizeBytes else File(dir(model), f.name + ".part").length() }

    internal suspend fun downloadFile(f: ModelFile, target: File, onBytes: (Long) -> Unit) {
        val part = File(target.parentFile, target.name + ".part")
        if (part.length() > f.sizeBytes) part.delete() // длиннее ожидаемого — докачивать нечего
        var done = part.length()
        if (done < f.sizeBytes) {
            val conn = (URL(f.url).openConnection() as HttpURLConnection).apply {
                connectTimeout = 15_000; readTimeout = 30_000
                instanceFollowRedirects = true
                if (done > 0) setRequestProperty("Range", "bytes=$done-")
            }
            var lastProgress = 0L
            try {
                conn.connect()
                val code = conn.responseCode
                if (code != 200 && code != 206) throw IOException("сервер ответил $code")
                // Сервер проигнорировал Range и отдаёт файл с начала
                if (done > 0 && code == 200) done = 0
                // Appends only when resuming; after a 200 reply done is 0, so the .part is
                // overwritten from the start.
                conn.inputStream.use { input ->
                    FileOutputStream(part, done > 0).use { output ->
                        val buf = ByteArray(256 * 1024)
                        while (true) {
                            // Lets cancel() stop the loop between chunks.
                            coroutineContext.ensureActive()
                            val n = input.read(buf)
                            if (n < 0) break
                            output.write(buf, 0, n)
                            done += n
                            val now = System.currentTimeMillis()
                            // Reports at most once per 300 ms; the first chunk reports at once
                            // because lastProgress starts at 0.
                            if (now - lastProgress > 300) { onBytes(done); lastProgress = now }
                        }
                    }
                }
            } finally { conn.disconnect() }
        }
        // This also runs when the .part was already full, so a complete .part is renamed without a
        // request.
        if (part.length() != f.sizeBytes) {
            part.delete()
            throw IOException("размер ${f.name} не сошёлся")
        }
        // The target appears only after the size check, so an existing target means a complete
        // file, which start and downloadedBytes rely on.
        if (!part.renameTo(target)) throw IOException("не удалось завершить запись ${f.name}")
    }

    /** Запускает скачивание модели, если другое ещё не идёт. Возвращается сразу — загрузка идёт в скоупе приложения. */
    @Synchronized
    fun start(model: SpeechModel) {
        // Only one download runs at a time; a call for another model meanwhile is ignored.
        if (job?.isActive == true) return
        // Состояние выставляем сразу, не дожидаясь первых байт.
        _download.value = DownloadState(model.id, downloadedBytes(model), model.sizeBytes)
        job = scope.launch {
            try {
                val left = model.sizeBytes - downloadedBytes(model)
                // The check covers only what is left plus the reserve: a 500 MB model with 200 MB
                // on disk needs 300 + 100 = 400 MB free.
                if (app.filesDir.usableSpace < SPACE_RESERVE + left) {
                    _download.value = DownloadState(model.id, downloadedBytes(model), model.sizeBytes, DownloadError.NO_SPACE)
                    return@launch
                }
                // base is the total size of the earlier files; progress is base plus the current
                // file's bytes, e.g. 50 MB + 120 MB = 170 MB.
                var base = 0L
                for (f in model.files) {
                    val target = File(dir(model), f.name)
                    // An old job whose read returned after cancel() stops here instead of showing
                    // its progress.
                    if (!target.exists()) downloadFile(f, target) {
                        ensureActive()
                        _download.value = DownloadState(model.id, base + it, model.sizeBytes)
                    }
                    base += f.sizeBytes
                    ensureActive()
                    _download.value = DownloadState(model.id, base, model.sizeBytes)
                }
                // installed is updated before the state is cleared, so the model is already listed
                // when the progress disappears.
                refresh()
                _download.value = null
                if (model.supports(app.speechLanguage())) app.settings.setModelId(model.id)
                Transcriber.enqueuePending()
            } catch (e: CancellationException) {
                // Rethrown so a cancelled download is not reported as NETWORK and the null state
                // set by cancel() stays.
                throw e
            } catch (e: Exception) {
                // A read that failed after cancel() is not a network error.
                ensureActive()
                Log.w(TAG, "загрузка ${model.id} сорвалась", e)
                _download.value = DownloadState(model.id, downloadedBytes(model), model.sizeBytes, DownloadError.NETWORK)
            }
        }
    }

    @Synchronized
    fun cancel() {
        job?.cancel()
        job = null
        _download.value = null
    }

    fun delete(model: SpeechModel) {
        // Stops this model's download first so it does not write into a deleted directory.
        if (_download.value?.modelId == model.id) cancel()
        scope.launch {
            Speech.release()
            dir(model).deleteRecursively()
            refresh()
        }
    }

    /**
     * A model counts only when every file has exactly its expected length; .part files never
     * count.
     */
    internal fun refresh() {
        _installed.value = Catalog.ALL.filter { m ->
            m.files.all { File(dir(m), it.name).length() == it.sizeBytes }
        }.map { it.id }.toSet()
    }
}
