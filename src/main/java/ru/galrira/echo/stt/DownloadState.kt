/*
 * Download progress for one model. fraction is done over total clamped to 0..1, or 0 when the
 * total is not positive.
 */
package ru.galrira.echo.stt

/** Состояние скачивания модели. */
data class DownloadState(
    val modelId: String,
    val doneBytes: Long,
    val totalBytes: Long,
    val error: DownloadError? = null,
) {
    val fraction: Float get() = if (totalBytes > 0) (doneBytes.toFloat() / totalBytes).coerceIn(0f, 1f) else 0f
}
