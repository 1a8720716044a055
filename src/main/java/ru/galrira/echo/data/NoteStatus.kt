/*
 * Transcription states; the repository resets QUEUED and TRANSCRIBING to NEW when loading.
 */
package ru.galrira.echo.data

import kotlinx.serialization.Serializable

@Serializable
enum class NoteStatus { NEW, QUEUED, TRANSCRIBING, DONE }
