/*
 * Tests model downloads against local HTTP servers. downloadFile is checked for a full download, a
 * resume from a .part file through a Range header, and a size mismatch that must throw and leave
 * no files. Through ModelStore.start and the shared download flow, a refused connection must end
 * in a NETWORK error. A cancel must leave no late progress, whether the stalled read then gets
 * more bytes or a closed connection. ModelStore is one object shared across tests, so each test
 * cancels or cleans up what it started.
 */
package ru.galrira.echo.stt

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.io.IOException
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.util.concurrent.CountDownLatch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import ru.galrira.echo.EchoApp

@RunWith(RobolectricTestRunner::class)
class ModelStoreTest {
    /**
     * A getter, so every use reads the current Robolectric application.
     */
    private val app get() = RuntimeEnvironment.getApplication() as EchoApp

    @Test
    fun downloadFileCompletesResumesAndChecksSize() {
        val body = ByteArray(100_000) { (it % 251).toByte() }
        val ranges = mutableListOf<String?>()
        // Port 0 lets the system pick a free port, which is read back from server.address.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/f") { ex ->
            val range = ex.requestHeaders.getFirst("Range").also { ranges += it }
            // Handles only the "bytes=N-" form; with no Range header it serves from byte 0.
            val from = range?.removePrefix("bytes=")?.removeSuffix("-")?.toInt() ?: 0
            // 206 for a ranged request and 200 otherwise, with the length of what remains.
            ex.sendResponseHeaders(if (from > 0) 206 else 200, (body.size - from).toLong())
            ex.responseBody.use { it.write(body, from, body.size - from) }
        }
        server.start()
        try {
            val url = "http://127.0.0.1:${server.address.port}/f"
            val dir = app.filesDir
            val whole = File(dir, "whole")
            runBlocking { ModelStore.downloadFile(ModelFile(Role.TOKENS, "whole", url, body.size.toLong()), whole) {} }
            assertArrayEquals(body, whole.readBytes())

            val resumed = File(dir, "resumed")
            // A part file holding the first 40,000 bytes makes the download ask for
            // "bytes=40000-"; the ranges check below also shows the first download sent no Range
            // header.
            File(dir, "resumed.part").writeBytes(body.copyOf(40_000))
            runBlocking { ModelStore.downloadFile(ModelFile(Role.TOKENS, "resumed", url, body.size.toLong()), resumed) {} }
            assertArrayEquals(body, resumed.readBytes())
            assertEquals(listOf(null, "bytes=40000-"), ranges)

            val wrong = File(dir, "wrong")
            try {
                // The expected size is 5 bytes more than the server sends, so the download must
                // throw IOException and remove both the file and the part file.
                runBlocking { ModelStore.downloadFile(ModelFile(Role.TOKENS, "wrong", url, body.size + 5L), wrong) {} }
                fail("a wrong size must fail")
            } catch (e: IOException) {
                assertFalse(wrong.exists() || File(dir, "wrong.part").exists())
            }
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun refusedDownloadEndsInNetworkState() {
        // Binds a socket to get a free port and closes it at once, so a connection to that port is
        // refused.
        val port = ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1")).use { it.localPort }
        val model = Catalog.WHISPER_BASE.copy(
            id = "refused",
            files = listOf(ModelFile(Role.TOKENS, "tokens.txt", "http://127.0.0.1:$port/tokens.txt", 10)),
        )
        ModelStore.start(model)
        // Polls for up to 400 × 50 ms = 20 s until an error appears.
        for (i in 1..400) if (ModelStore.download.value?.error == null) Thread.sleep(50)
        // Nothing was received out of the 10 expected bytes.
        assertEquals(DownloadState("refused", 0, 10, DownloadError.NETWORK), ModelStore.download.value)
        ModelStore.cancel()
    }

    /** A read that returns after cancel(), with more bytes or with a dropped connection, shows nothing. */
    @Test
    fun cancelledDownloadLeavesNoLateState() {
        // true sends more bytes after the cancel; false only closes the connection.
        for (more in listOf(true, false)) {
            val release = CountDownLatch(1)
            val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
            server.createContext("/f") { ex ->
                ex.sendResponseHeaders(200, 100_000)
                ex.responseBody.write(ByteArray(1000))
                ex.responseBody.flush()
                release.await()
                // Past the 300 ms between progress reports.
                Thread.sleep(400)
                if (more) ex.responseBody.write(ByteArray(1000))
                ex.responseBody.flush()
                ex.close()
            }
            server.start()
            try {
                val model = Catalog.WHISPER_BASE.copy(
                    id = "late",
                    files = listOf(ModelFile(Role.TOKENS, "tokens.txt", "http://127.0.0.1:${server.address.port}/f", 100_000)),
                )
                ModelStore.start(model)
                // Waits up to 4 s for progress of 1,000 bytes.
                for (i in 1..400) if (ModelStore.download.value?.doneBytes != 1000L) Thread.sleep(10)
                assertEquals(DownloadState("late", 1000, 100_000), ModelStore.download.value)
                // The cancel comes before the server is released, so whatever the read returns
                // next arrives after it.
                ModelStore.cancel()
                release.countDown()
                // Checked 20 times over about a second: the state stays null the whole time.
                for (i in 1..20) {
                    Thread.sleep(50)
                    assertNull(ModelStore.download.value)
                }
                // Clears the model's folder so the second round starts with nothing on disk.
                ModelStore.dir(model).deleteRecursively()
            } finally {
                server.stop(0)
            }
        }
    }

    @Test
    fun languageTheModelCannotHearSwitchesItOff() {
        // With GIGAAM_V3 chosen, choosing "en" leaves no model selected.
        app.settings.setModelId(Catalog.GIGAAM_V3.id)
        app.chooseLanguage("en")
        assertNull(app.settings.modelId.value)
    }
}
