package ru.galrira.echo.ui.wallpaper

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import java.io.File
import kotlin.math.max

/**
 * Свои обои — фото пользователя, скопированные в память приложения (`files/wallpapers/<слот>.jpg`).
 * Слот — номер файла; в настройках такие обои хранятся как 1000 + слот.
 */
object CustomWallpapers {
    private lateinit var dir: File

    private val _ids = MutableStateFlow<List<Int>>(emptyList())

    /** Слоты сохранённых фото по возрастанию. */
    val ids: StateFlow<List<Int>> = _ids.asStateFlow()

    /** Уже декодированные фото по слоту. */
    private val bitmaps = HashMap<Int, ImageBitmap>()

    /** Запуск с папкой файлов приложения: находит уже сохранённые фото. */
    fun init(dir: File) {
        this.dir = File(dir, "wallpapers").apply { mkdirs() }
        _ids.value = this.dir.listFiles().orEmpty()
            .mapNotNull { it.name.removeSuffix(".jpg").toIntOrNull() }
            .sorted()
    }

    private fun file(id: Int) = File(dir, "$id.jpg")

    /**
     * Копирует выбранное фото [uri] в память приложения, уменьшив его до размера экрана.
     * Возвращает слот нового фото или null, если прочитать или сохранить его не вышло.
     * Читает и пишет файлы — вызывать не в главном потоке.
     */
    fun add(context: Context, uri: Uri): Int? = try {
        val resolver = context.contentResolver
        val metrics = context.resources.displayMetrics
        val maxSide = max(metrics.widthPixels, metrics.heightPixels)
        // Сначала только размеры — чтобы большое фото читать сразу с уменьшением.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        resolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
        var sample = 1
        while (max(bounds.outWidth, bounds.outHeight) / (sample * 2) >= maxSide) sample *= 2
        val decoded = resolver.openInputStream(uri)?.use {
            BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = sample })
        }
        if (decoded == null) null else {
            val scale = maxSide.toFloat() / max(decoded.width, decoded.height)
            val bitmap = if (scale < 1f) {
                Bitmap.createScaledBitmap(
                    decoded,
                    (decoded.width * scale).toInt().coerceAtLeast(1),
                    (decoded.height * scale).toInt().coerceAtLeast(1),
                    true,
                )
            } else decoded
            synchronized(this) {
                val id = (_ids.value.maxOrNull() ?: -1) + 1
                file(id).outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
                bitmaps[id] = bitmap.asImageBitmap()
                _ids.value = _ids.value + id
                id
            }
        }
    } catch (e: Exception) {
        null
    }

    /** Удаляет фото слота [id]. */
    fun delete(id: Int) {
        synchronized(this) {
            file(id).delete()
            bitmaps.remove(id)
            _ids.value = _ids.value - id
        }
    }

    /** Фото слота [id], если оно уже декодировано, иначе null (тогда — [load]). */
    fun cached(id: Int): ImageBitmap? = synchronized(this) { bitmaps[id] }

    /** Декодирует фото слота [id] из файла; null, если файла нет. Вызывать не в главном потоке. */
    fun load(id: Int): ImageBitmap? {
        val file = file(id)
        if (!file.exists()) return null
        val bitmap = file.inputStream().use { BitmapFactory.decodeStream(it) }?.asImageBitmap() ?: return null
        synchronized(this) { bitmaps[id] = bitmap }
        return bitmap
    }
}
