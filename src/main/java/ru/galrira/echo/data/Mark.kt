package ru.galrira.echo.data

import kotlinx.serialization.Serializable

/**
 * A marked fragment of a note: start/end offsets plus the audio range in milliseconds.
 */
@Serializable
data class Mark(val start: Int, val end: Int, val fromMs: Long, val toMs: Long)
