package ru.galrira.echo.stt

/** Назначение файла модели. */
enum class Role { MODEL, ENCODER, DECODER, JOINER, TOKENS }
