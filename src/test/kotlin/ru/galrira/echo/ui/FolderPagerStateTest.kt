/*
 * Drives FolderPagerState through one drag and settle. A hand-made frame clock advances 16 ms per
 * frame and records progress after each frame. The test can then check that the settle never
 * passes the point where the drag ended.
 */
package ru.galrira.echo.ui

import androidx.compose.runtime.MonotonicFrameClock
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The folder pager's drag and settle, frame by frame. */
@RunWith(RobolectricTestRunner::class)
class FolderPagerStateTest {
    @Test
    fun fastReleaseBackSettlesStraightToTheStartPage() {
        val state = FolderPagerState(0).apply { pageCount = 2 }
        state.startDrag()
        state.dragBy(.3f)
        val progress = mutableListOf<Float>()
        val frames = object : MonotonicFrameClock {
            var nanos = 0L
            override suspend fun <R> withFrameNanos(onFrame: (Long) -> R): R {
                nanos += 16_000_000
                return onFrame(nanos).also { progress += state.progress }
            }
        }
        // A fling back toward page 0 at 3 pages a second.
        runBlocking(frames) { state.settle(-3f, this) }
        // The drag ended at 0.3 and the fling points back, so no frame may show progress above
        // 0.3.
        assertTrue(progress.max() <= .3f)
        assertEquals(0, state.page)
    }
}
