package ru.galrira.echo.ui

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState

// Scrolls the current list to the note at [index], past the offer row when it is shown.
// Does nothing while no list is set in [currentList].
internal suspend fun jumpToItem(
    currentList: MutableState<LazyListState?>,
    index: Int,
    showOffer: Boolean,
    animations: Boolean,
) {
    // With the offer row shown, note index 3 scrolls to list item 4.
    currentList.value?.goToItem(index + if (showOffer) 1 else 0, animations)
}
