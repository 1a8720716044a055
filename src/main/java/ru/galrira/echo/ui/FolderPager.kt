package ru.galrira.echo.ui

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.awaitHorizontalTouchSlopOrCancellation
import androidx.compose.foundation.gestures.horizontalDrag
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.positionChange
import androidx.compose.ui.input.pointer.util.VelocityTracker
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.unit.IntOffset
import kotlin.math.roundToInt

/**
 * A paging host for several folders that composes only the pages that can become visible
 * during a drag: every visible page and both of its neighbours. Each page is drawn at its
 * offset with its own `key(...)`.
 *
 * This handles the horizontal drag; taps are left to [content].
 */
@Composable
fun FolderPager(
    state: FolderPagerState,
    pageCount: Int,
    key: (Int) -> Any,
    dragEnabled: Boolean,
    modifier: Modifier = Modifier,
    content: @Composable (Int) -> Unit,
) {
    state.pageCount = pageCount
    val scope = rememberCoroutineScope()
    // Starts at 1, and `onSizeChanged` keeps it at least 1, so the divisions by width never divide
    // by zero.
    var widthPx by remember { mutableIntStateOf(1) }
    // The visible pages plus their in-range neighbours.
    val pages = buildSet {
        for (page in state.visiblePages) {
            // Example: visible pages 2 and 3 with four pages compose {1, 2, 3}.
            for (near in (page - 1)..(page + 1)) {
                if (near in 0 until pageCount) add(near)
            }
        }
    }.sorted()

    Box(
        modifier = modifier
            .fillMaxSize()
            .clipToBounds()
            .onSizeChanged { widthPx = it.width.coerceAtLeast(1) }
            .pointerInput(dragEnabled, pageCount) {
                // Dragging needs to be enabled and at least two pages.
                if (!dragEnabled || pageCount < 2) return@pointerInput
                // Only a horizontal drag past touch slop is consumed; the down itself is not.
                awaitEachGesture {
                    // A down already consumed by page content still starts tracking, so taps
                    // inside pages don't block swiping.
                    val down = awaitFirstDown(requireUnconsumed = false)
                    val horizontal = awaitHorizontalTouchSlopOrCancellation(down.id) { change, over ->
                        change.consume()
                        state.startDrag()
                        // Pixels become a fraction of a page, with the sign flipped so a rightward
                        // drag moves toward lower pages; a 54 px slop overshoot on a 1080 px width
                        // gives -0.05.
                        state.dragBy(-over / widthPx)
                    } ?: return@awaitEachGesture
                    val tracker = VelocityTracker()
                    // Seeded with the slop-crossing event so the fling velocity includes the first
                    // movement.
                    tracker.addPosition(horizontal.uptimeMillis, horizontal.position)
                    horizontalDrag(horizontal.id) { change ->
                        tracker.addPosition(change.uptimeMillis, change.position)
                        state.dragBy(-change.positionChange().x / widthPx)
                        change.consume()
                    }
                    val velocityX = tracker.calculateVelocity().x
                    // Velocity in px/s becomes pages per second, with the same sign flip as the
                    // drag.
                    state.settle(-velocityX / widthPx, scope)
                }
            },
    ) {
        for (page in pages) {
            // Keying keeps each page's composition state with its key when indices shift.
            androidx.compose.runtime.key(key(page)) {
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .offset {
                            // A page without an offset is parked far off-screen.
                            IntOffset(((state.offset(page) ?: 10f) * widthPx).roundToInt(), 0)
                        },
                ) {
                    content(page)
                }
            }
        }
    }
}
