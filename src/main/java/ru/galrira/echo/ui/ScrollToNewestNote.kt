package ru.galrira.echo.ui

import androidx.compose.foundation.lazy.LazyListState

// Remembers the newest note per page and scrolls to the top when it changes while the list is near the top.
internal suspend fun scrollToNewestNote(
    newestSeen: MutableMap<String, String>,
    pageKey: String,
    newestId: String,
    listState: LazyListState,
    animations: Boolean,
) {
    // The put runs only for a page already seen, so a first visit records the id without
    // scrolling.
    if (newestSeen.containsKey(pageKey) && newestSeen.put(pageKey, newestId) != newestId) {
        if (listState.firstVisibleItemIndex <= 2) {
            listState.goToItem(0, animations)
        }
    } else {
        newestSeen[pageKey] = newestId
    }
}
