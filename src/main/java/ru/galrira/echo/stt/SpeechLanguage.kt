package ru.galrira.echo.stt

/** Язык распознавания: код ISO 639-1 и название на самом языке. */
data class SpeechLanguage(val code: String, val name: String)
