package ru.galrira.echo.ui

/** How a press ended. */
private enum class PressOutcome { RELEASED, CANCELLED, LOCKED }
