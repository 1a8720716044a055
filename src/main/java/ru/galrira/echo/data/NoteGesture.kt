package ru.galrira.echo.data

/** The five gestures configurable in [GestureConfig]. */
enum class NoteGesture { TAP, DOUBLE_TAP, SWIPE, SWIPE_RIGHT, LONG_PRESS }
