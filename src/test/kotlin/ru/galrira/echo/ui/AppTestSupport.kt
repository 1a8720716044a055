package ru.galrira.echo.ui

import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.test.core.app.ApplicationProvider
import java.util.concurrent.CyclicBarrier
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runners.model.Statement
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import ru.galrira.echo.EchoApp
import ru.galrira.echo.audio.Player
import ru.galrira.echo.audio.Wav
import ru.galrira.echo.data.Mark
import ru.galrira.echo.data.Note
import ru.galrira.echo.data.NoteStatus

/** The app of the running test, created from the manifest. */
val testApp: EchoApp get() = EchoApp.from(ApplicationProvider.getApplicationContext())

/** Runs [compose] (which starts MainActivity) after setup is marked done and [prepare] has run. */
fun launchAfter(compose: TestRule, prepare: EchoApp.() -> Unit = {}): RuleChain = RuleChain.outerRule(TestRule { base, _ ->
    object : Statement() {
        override fun evaluate() {
            Player.stop()
            testApp.settings.setSetupDone()
            testApp.prepare()
            base.evaluate()
        }
    }
}).around(compose)

/** Puts a transcribed note with [ms] of audio, known to the shadow player, as a recording leaves it. */
fun EchoApp.putNote(
    id: String, text: String, at: Long = System.currentTimeMillis(), ms: Long = 2000,
    folderId: String? = null, pinnedAt: Long? = null, marks: List<Mark> = emptyList(),
): Note {
    val file = notes.audioFile(id)
    file.writeBytes(ByteArray(Wav.HEADER_BYTES + (ms * 32).toInt()))
    Wav.fixHeader(file)
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.absolutePath), ShadowMediaPlayer.MediaInfo(ms.toInt(), 0))
    return Note(id, at, ms, text = text, status = NoteStatus.DONE, folderId = folderId, pinnedAt = pinnedAt, marks = marks)
        .also { notes.put(it) }
}

/**
 * Returns once the screen is composed and the wallpaper renders it handed to Dispatchers.Default are done: one task
 * per worker meets the others only after each worker has finished what was queued before it. The rule's dispatcher
 * resumes a render's coroutine on its worker, and a tap still waiting to be applied would then be composed there, off
 * the main thread.
 */
fun ComposeTestRule.awaitWallpaperRenders() {
    waitForIdle()
    val workers = CyclicBarrier(Runtime.getRuntime().availableProcessors().coerceAtLeast(2))
    runBlocking { repeat(workers.parties) { launch(Dispatchers.Default) { workers.await(10, TimeUnit.SECONDS) } } }
}
