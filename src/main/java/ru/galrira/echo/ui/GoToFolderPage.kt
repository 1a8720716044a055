package ru.galrira.echo.ui

// Moves the folder pager to the page at [index].
internal suspend fun goToFolderPage(
    pager: FolderPagerState,
    index: Int,
    animations: Boolean,
) {
    // Index bounds are left to goTo; nothing is clamped here.
    pager.goTo(index, animations)
}
