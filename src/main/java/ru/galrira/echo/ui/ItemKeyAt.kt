package ru.galrira.echo.ui

// Key of the list item at an index, from the key function applied to that item.
class ItemKeyAt<T>(
    private val key: (item: T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    /**
     * An index outside items throws IndexOutOfBoundsException. key runs on every call and is not
     * cached.
     */
    override fun invoke(index: Int) = key(items[index])
}
