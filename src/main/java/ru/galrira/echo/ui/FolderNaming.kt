package ru.galrira.echo.ui

import ru.galrira.echo.data.Folder

/**
 * Состояние именования папки: [folder] и необязательный набор id [moveIds].
 */
internal class FolderNaming(val folder: Folder, val moveIds: Set<String>? = null)
