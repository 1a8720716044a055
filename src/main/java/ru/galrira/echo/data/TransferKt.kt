@file:JvmName("TransferKt")

package ru.galrira.echo.data

/**
 * This tag is private to this file, so no other file can use it.
 */
private const val TAG = "EchoTransfer"
