package ru.galrira.echo.audio

/** Состояние проигрывания. */
data class PlayerState(
    val noteId: String? = null,
    val playing: Boolean = false,
    val positionMs: Int = 0,
    val durationMs: Int = 0,
    /** Скорость одна на все записи, как и сам плеер. */
    val speed: Float = 1f,
) {
    val fraction: Float
        get() = if (durationMs > 0) (positionMs.toFloat() / durationMs).coerceIn(0f, 1f) else 0f
}
