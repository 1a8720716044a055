package ru.galrira.echo.data

/** A swipe gesture's action. */
enum class GestureAction {
    /**
     * NONE is declared first, so its ordinal is zero.
     */
    NONE,
    OPEN, SELECT, PLAY,
    PIN, REMIND, MOVE, COPY, SHARE, TRANSCRIBE, DELETE,
    FOLDER_SWITCH,
}
