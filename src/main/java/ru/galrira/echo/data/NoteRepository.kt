package ru.galrira.echo.data

/**
 * Private to this file, so other files cannot use this tag.
 */
private const val TAG = "EchoNotes"
