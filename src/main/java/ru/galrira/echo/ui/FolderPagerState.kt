package ru.galrira.echo.ui

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.animate
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlin.coroutines.coroutineContext
import kotlin.math.abs
import kotlin.math.sign

/**
 * Position of a folder pager as a transition between two pages: [from], [to] and the [progress]
 * between them. The shown page is [from] below half progress and [to] from there on, so only one
 * page counts as current at any time.
 */
class FolderPagerState(
    initialPage: Int,
) {
    /**
     * Running animation, if any; a snap, a drag or a new goTo cancels it so two writers never move
     * progress at once.
     */
    private var job: Job? = null

    var from by mutableIntStateOf(initialPage)
        private set

    var to by mutableIntStateOf(initialPage)
        private set

    /** 0 = parked at [from], 1 = parked at [to]. Anywhere in between while a drag or settle animates it. */
    var progress by mutableFloatStateOf(0f)
        private set

    var pageCount = 1

    /**
     * Derived so readers of page update only when the shown page flips, not on every progress
     * frame.
     */
    private val shown = derivedStateOf { if (progress < .5f) from else to }

    val page: Int get() = shown.value

    /** Reading position for the tab strip (animates between [from] and [to]; exactly one at rest). */
    val tabPosition: Float get() = from + (to - from) * progress

    /** Sign of the current transition's direction, 0 at rest. 1 = forward (next), -1 = backward. */
    private val direction: Float
        get() = when {
            to == from -> 0f
            to > from -> 1f
            else -> -1f
        }

    /**
     * Normalized page-width offset for [page]: 0 = resting inside the viewport, -1 = fully off toward
     * [from]'s side, +1 = fully off toward [to]'s side; null for pages outside the current transition.
     */
    fun offset(page: Int): Float? {
        if (from == to) return if (page == from) 0f else null
        // Example: from 2, to 3, progress .25 puts page 2 at -0.25 and page 3 at 0.75.
        return when (page) {
            from -> -direction * progress
            to -> direction * (1f - progress)
            else -> null
        }
    }

    val visiblePages: List<Int>
        get() = if (from == to) listOf(from) else listOf(from, to)

    /** Parks on [page], clamped to the valid page range. */
    private fun place(page: Int) {
        // The lower bound of zero keeps the range valid when pageCount is zero.
        val clamped = page.coerceIn(0, (pageCount - 1).coerceAtLeast(0))
        from = clamped
        to = clamped
        progress = 0f
    }

    fun snapTo(page: Int) {
        job?.cancel()
        job = null
        place(page)
    }

    /** Moves to [target], animated from the shown page unless [animated] is false or it is already shown. */
    suspend fun goTo(target: Int, animated: Boolean) {
        val page = page
        if (!animated || target == page) {
            snapTo(target)
            return
        }
        job?.cancel()
        // Records this coroutine's job so a later snap or drag cancels this animation.
        job = coroutineContext[Job]
        from = page
        to = target
        progress = 0f
        animate(0f, 1f, animationSpec = tween(380, easing = FastOutSlowInEasing)) { v, _ -> progress = v }
        place(target)
        job = null
    }

    /** Drag distance in fractions of a page (sign = direction). */
    private var dragDistance = 0f

    internal fun startDrag() {
        job?.cancel()
        job = null
        // Only a transition between neighbours is picked up mid-way, e.g. to = from - 1 at
        // progress .3 resumes at -0.3; a longer goTo jump snaps instead.
        val reversing = abs(to - from) == 1
        dragDistance = if (reversing) direction * progress else {
            // A fresh drag out of a settled state: rest on the shown page first, then take the
            // direction from the first finger delta.
            snapTo(page)
            0f
        }
    }

    internal fun dragBy(deltaPages: Float) {
        // No drag before the first or past the last page; with one page both bounds are zero.
        val minDrag = if (from > 0) -1f else 0f
        val maxDrag = if (from < pageCount - 1) 1f else 0f
        dragDistance = (dragDistance + deltaPages).coerceIn(minDrag, maxDrag)
        to = from + sign(dragDistance).toInt()
        progress = abs(dragDistance)
    }

    /** Finger lifted: settle the remaining distance, or snap back, at the release speed. */
    internal fun settle(velocityPages: Float, scope: CoroutineScope) {
        // Fast releases (over .6) follow the fling's direction; slower ones go by whether progress
        // passed half.
        val forward = to != from &&
            (if (abs(velocityPages) > .6f) sign(velocityPages) == direction else progress > .5f)
        job = scope.launch {
            animate(
                initialValue = progress,
                targetValue = if (forward) 1f else 0f,
                // Progress grows toward [to], so the release speed counts along the direction: a
                // fling back starts moving progress toward 0.
                initialVelocity = velocityPages * direction,
                animationSpec = spring(stiffness = 500f),
            ) { v, _ -> progress = v }
            // Parking resets from to the landing page, so at rest from always equals to.
            place(if (forward) to else from)
            job = null
        }
    }
}
