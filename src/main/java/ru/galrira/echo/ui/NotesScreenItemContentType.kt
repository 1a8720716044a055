/*
 * Turns a row-based content-type function into an index-based one by looking up items[i].
 */
package ru.galrira.echo.ui

internal class NotesScreenItemContentType(
    private val contentType: (ListRow) -> Any?,
    private val items: List<ListRow>,
) : (Int) -> Any? {
    override fun invoke(i: Int) = contentType(items[i])
}
