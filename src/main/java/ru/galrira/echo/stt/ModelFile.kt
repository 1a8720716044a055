package ru.galrira.echo.stt

/** Один скачиваемый файл модели. */
data class ModelFile(
    val role: Role,
    val name: String,        // имя файла внутри каталога модели
    val url: String,         // откуда скачивать
    val sizeBytes: Long,     // ожидаемый размер файла
)
