package ru.galrira.echo

import android.os.Looper
import androidx.test.core.view.captureToBitmapAsync
import java.io.File
import java.time.Duration
import java.util.concurrent.TimeUnit
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the app here, with Robolectric as its host: MainActivity through the manifest's EchoApp,
 * then a PNG of the first screen in target/start.png. Not part of the test run; started by
 * `mvn -B test -Dtest=StartApp` (see README).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h760dp-xhdpi")
class StartApp {
    @Test
    fun start() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val looper = shadowOf(Looper.getMainLooper())
        looper.idleFor(Duration.ofSeconds(1))
        val shot = activity.window.decorView.captureToBitmapAsync()
        var waited = 0
        while (!shot.isDone && waited < 200) { looper.idleFor(Duration.ofMillis(16)); waited++ }
        val out = File("target/start.png")
        out.outputStream().use { shot.get(5, TimeUnit.SECONDS).compress(android.graphics.Bitmap.CompressFormat.PNG, 100, it) }
        println("Echo started: ${activity.javaClass.name}, first screen saved to ${out.absolutePath}")
    }
}
