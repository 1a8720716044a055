package ru.galrira.echo.stt

/** Ход распознавания заметки noteId: fraction — доля выполненного. */
data class TranscribeProgress(val noteId: String, val fraction: Float)
