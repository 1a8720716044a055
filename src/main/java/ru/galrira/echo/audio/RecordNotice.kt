package ru.galrira.echo.audio

enum class RecordNotice { TOO_SHORT, NO_PERMISSION, FAILED }
