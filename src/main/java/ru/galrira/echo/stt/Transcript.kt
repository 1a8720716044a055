package ru.galrira.echo.stt

import ru.galrira.echo.data.Mark

/** Текст расшифровки и метки. */
class Transcript(val text: String, val marks: List<Mark>)
