/*
 * Provides a default-true animations flag and a list scroll that jumps or animates per a Boolean.
 */
package ru.galrira.echo.ui

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.staticCompositionLocalOf

val LocalAnimations = staticCompositionLocalOf { true }
suspend fun LazyListState.goToItem(index: Int, animated: Boolean) =
	if (animated) animateScrollToItem(index) else scrollToItem(index)
