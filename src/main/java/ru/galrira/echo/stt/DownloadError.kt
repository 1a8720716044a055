/*
 * Reason a model download failed: network trouble or no free space.
 */
package ru.galrira.echo.stt

enum class DownloadError { NETWORK, NO_SPACE }
