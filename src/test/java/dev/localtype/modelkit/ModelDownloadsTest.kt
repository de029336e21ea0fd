/*
 * Tests ModelDownloads.download against a loopback HttpServer that serves a 300,000-byte body,
 * honours open-ended "bytes=N-" ranges with a 206 answer, and records the last Range header. Each
 * test builds a GemmaModelStore in the temporary folder with a PinnedModel whose size matches the
 * body and whose SHA-256 is the body's unless a test passes another. Progress reports collect in
 * reports. The stall latch lets a test hold an answer partway through, so that a second download
 * can be started while a cancelled first one is still blocked in a read.
 */
package dev.localtype.modelkit

import com.sun.net.httpserver.HttpServer
import dev.localtype.modelkit.ModelDownloadProgress.State
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import kotlin.concurrent.thread
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class ModelDownloadsTest {
    @get:Rule val folder = TemporaryFolder()
    /**
     * Multiplying each index by 31 gives varied bytes, so a resume from the wrong offset fails the
     * byte-for-byte comparison.
     */
    private val body = ByteArray(300_000) { (it * 31).toByte() }
    /**
     * Lowercase hex, two digits per byte, giving the 64-character form the tests pass to
     * PinnedModel.
     */
    private val bodySha256 = MessageDigest.getInstance("SHA-256").digest(body).joinToString("") { "%02x".format(it) }
    /**
     * Written on a server thread and read by the test after download has returned.
     */
    private var range: String? = null
    private val reports = mutableListOf<ModelDownloadProgress>()
    /** While set, an answer that starts before byte 100,000 sends up to it and waits here for the rest. */
    private var stall: CountDownLatch? = null

    /** Serves [body], or its tail from a "bytes=N-" range. */
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        createContext("/model") { exchange ->
            range = exchange.requestHeaders.getFirst("Range")
            // "bytes=100000-" gives 100000; with no header the answer starts at 0 and is a plain
            // 200.
            val from = range?.removePrefix("bytes=")?.removeSuffix("-")?.toInt() ?: 0
            // The length is what remains: for a start of 100,000 that is 200,000 bytes.
            exchange.sendResponseHeaders(if (from > 0) 206 else 200, (body.size - from).toLong())
            exchange.responseBody.use { out ->
                var at = from
                val held = stall
                // Reading stall once means a latch set later cannot change an answer already in
                // progress.
                if (held != null && at < 100_000) {
                    out.write(body, at, 100_000 - at)
                    out.flush()
                    held.await()
                    at = 100_000
                }
                out.write(body, at, body.size - at)
            }
        }
        // A cached pool lets a second request be answered while an earlier exchange is blocked on
        // the latch.
        executor = Executors.newCachedThreadPool()
        start()
    }

    @After fun stop() = server.stop(0)

    private fun store(sha256: String) = GemmaModelStore(
        folder.root,
        PinnedModel("Test", "test.litertlm", body.size.toLong(), sha256, "http://${server.address.hostString}:${server.address.port}/model"),
    )

    @Test
    fun resumesThePartialFileReportsProgressAndMovesTheModelIntoPlace() {
        val store = store(bodySha256)
        store.partial.writeBytes(body.copyOf(100_000))

        assertTrue(ModelDownloads.download(store, reports::add))
        assertEquals("bytes=100000-", range)
        // The first report already counts the 100,000 bytes resumed from the partial file.
        assertEquals(ModelDownloadProgress(State.DOWNLOADING, 100_000, body.size.toLong()), reports.first())
        // distinct keeps the first appearance of each state, so this also fixes the order of the
        // phases.
        assertEquals(listOf(State.DOWNLOADING, State.VERIFYING, State.IDLE), reports.map { it.state }.distinct())
        assertArrayEquals(body, store.model.readBytes())
        assertTrue(store.isInstalled)
        assertFalse(store.partial.exists())
    }

    @Test
    fun refusesBytesWhoseSha256Differs() {
        // A hash of 64 zeros does not match the body, so verification fails and both files must be
        // gone.
        val store = store("0".repeat(64))

        assertFalse(ModelDownloads.download(store, reports::add))
        assertEquals(State.FAILED, reports.last().state)
        assertFalse(store.model.exists())
        assertFalse(store.partial.exists())
    }

    @Test
    fun aDownloadStartedWhileACancelledOneIsStuckInAReadWaitsForItToStop() {
        val store = store(bodySha256)
        // Starting at 50,000, below the stall point, the server sends bytes up to 100,000 and then
        // waits on the latch.
        store.partial.writeBytes(body.copyOf(50_000))
        val latch = CountDownLatch(1).also { stall = it }
        var cancelled = false
        val first = thread { ModelDownloads.download(store, {}, cancelled = { cancelled }) }
        // Waits until the first run has written everything the server sent before stalling.
        while (store.partial.length() < 100_000) Thread.sleep(10)
        Thread.sleep(200) // back in the read that waits for the rest
        cancelled = true
        var second = false
        val again = thread { second = ModelDownloads.download(store, reports::add) }
        // The second run should still be waiting for the first to stop, so this join times out;
        // the latch then frees the first run, and both are joined.
        again.join(1_000) // without the wait, the second run has finished by now
        latch.countDown()
        first.join()
        again.join()

        assertTrue(second)
        assertArrayEquals(body, store.model.readBytes())
    }
}
