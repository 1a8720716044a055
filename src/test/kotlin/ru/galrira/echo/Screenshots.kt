package ru.galrira.echo

import android.graphics.Bitmap
import android.os.Looper
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.test.core.view.captureToBitmapAsync
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration
import java.util.concurrent.TimeUnit
import kotlin.math.roundToInt

/**
 * Screenshot of a Compose node under Robolectric (@GraphicsMode(NATIVE), paused looper).
 * Compose's own captureToImage() cannot finish under Robolectric 4.18.1: it waits for a
 * frame-commit callback that Robolectric never fires (hardware-accelerated window), or, with
 * software rendering, for a posted runnable that the paused main looper never runs.
 * androidx.test's View.captureToBitmapAsync() (PixelCopy, shadowed by Robolectric) works.
 */
fun SemanticsNodeInteraction.captureToBitmapRobolectric(): Bitmap {
    val node = fetchSemanticsNode("no node to capture")
    val view = (node.root as ViewRootForTest).view
    val looper = shadowOf(Looper.getMainLooper())
    looper.idleFor(Duration.ofMillis(100))
    val future = view.rootView.captureToBitmapAsync()
    var waited = 0
    while (!future.isDone && waited < 200) { looper.idleFor(Duration.ofMillis(16)); waited++ }
    val whole = future.get(5, TimeUnit.SECONDS)
    val b = node.boundsInWindow
    val left = b.left.roundToInt().coerceIn(0, whole.width - 1)
    val top = b.top.roundToInt().coerceIn(0, whole.height - 1)
    val width = b.width.roundToInt().coerceIn(1, whole.width - left)
    val height = b.height.roundToInt().coerceIn(1, whole.height - top)
    return Bitmap.createBitmap(whole, left, top, width, height)
}

fun Bitmap.writePng(path: String): File {
    val out = File(path)
    out.parentFile?.mkdirs()
    out.outputStream().use { compress(Bitmap.CompressFormat.PNG, 100, it) }
    return out
}
