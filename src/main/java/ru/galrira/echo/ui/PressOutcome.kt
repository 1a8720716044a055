package ru.galrira.echo.ui

/** How a press ended. */
internal enum class PressOutcome { RELEASED, CANCELLED, LOCKED }
