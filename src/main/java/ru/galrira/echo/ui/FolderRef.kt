/*
 * Holds one folder id, which may be null.
 */
package ru.galrira.echo.ui

class FolderRef(val id: String?)
