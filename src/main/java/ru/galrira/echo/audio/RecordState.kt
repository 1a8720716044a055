package ru.galrira.echo.audio

/** Состояние записи; живёт в [RecordService.state]. */
data class RecordState(
    /** Идёт запись (в том числе на паузе и пока она завершается). */
    val active: Boolean = false,
    /** Запись остановлена, сервис дописывает и сохраняет файл. */
    val stopping: Boolean = false,
    val paused: Boolean = false,
    /** Уровень входного сигнала, 0..1. */
    val level: Float = 0f,
    /** Длительность записанного, без пауз. */
    val elapsedMs: Long = 0L,
    /** Сообщение для главного экрана: показывается один раз и сбрасывается. */
    val notice: RecordNotice? = null,
)
