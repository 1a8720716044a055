package ru.galrira.echo.stt

/** Описание модели распознавания: движок, файлы, языки и требования к памяти. */
data class SpeechModel(
    val id: String,
    val nameRes: Int,
    val descRes: Int,
    val engine: Engine,
    val files: List<ModelFile>,
    /** null — модель поддерживает все языки. */
    val languages: Set<String>?,
    val minRamMb: Int,
) {
    val sizeBytes: Long get() = files.sumOf { it.sizeBytes }

    /**
     * A null set accepts any language.
     */
    fun supports(language: String): Boolean = languages == null || language in languages

    /**
     * Throws NoSuchElementException if no file has this role.
     */
    fun file(role: Role): ModelFile = files.first { it.role == role }
}
