package ru.galrira.echo.data

/** The three reminder modes. */
enum class RemindMode { AFTER, AT, FIXED }
