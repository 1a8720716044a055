package ru.galrira.echo.ui

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState

// When the offer item is shown it precedes the notes, shifting the target index by one.
internal suspend fun scrollToOfferedNote(
    currentList: MutableState<LazyListState?>,
    index: Int,
    showOffer: Boolean,
    animations: Boolean,
) {
    val list = currentList.value ?: return
    // For example, note index 3 becomes list item 4 while the offer is shown.
    val target = index + if (showOffer) 1 else 0
    list.goToItem(target, animations)
}
