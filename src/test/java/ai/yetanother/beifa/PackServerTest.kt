/*
 * Tests the local HTTP server that serves pack entries at /<pack id>/<entry path> from the
 * activity's external packs directory. It covers content types, single byte ranges, 404 and 400
 * answers, one shared loader for concurrent first requests, and shutdown with the activity. JUnit
 * builds a new instance per test, so each test gets its own harness and server.
 */
package ai.yetanother.beifa

import java.io.File
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebViewShadow::class])
class PackServerTest {
    private val app = AppHarness()
    private val packsDir = File(app.activity.getExternalFilesDir(null), "packs")
    private val text = "0123456789".toByteArray()

    @After
    fun tearDown() {
        // Guarded because some tests destroy the activity themselves.
        if (!app.activity.isDestroyed) app.controller.pause().stop().destroy()
    }

    /**
     * Packs are named <id>.pack; the id is the first path segment in request URLs.
     */
    private fun copyPack(id: String = "demo") = File(packsDir, "$id.pack").writeBytes(
        buildPack(mapOf("a.txt" to text, "img/deep/b.png" to byteArrayOf(1, 2, 3), "nosize.bin" to null))
    )

    private fun get(path: String, range: String? = null): HttpURLConnection =
        (URL("http://127.0.0.1:45285$path").openConnection() as HttpURLConnection).apply {
            if (range != null) setRequestProperty("Range", range)
        }

    private fun HttpURLConnection.body(): String = inputStream.use { String(it.readBytes()) }

    @Test
    fun servesEntriesOfAPackCopiedInAfterStart() {
        // The pack is looked up per request, so one copied in after start is served.
        assertEquals(404, get("/demo/a.txt").responseCode)
        copyPack()
        val text = get("/demo/a.txt")
        assertEquals(200, text.responseCode)
        assertEquals("text/plain", text.contentType)
        assertEquals("0123456789", text.body())
        val image = get("/demo/img/deep/b.png")
        assertEquals("image/png", image.contentType)
        assertArrayEquals(byteArrayOf(1, 2, 3), image.inputStream.use { it.readBytes() })
    }

    @Test
    fun answersRanges() {
        copyPack()
        // Each triple is the request range, the expected body and the expected Content-Range for
        // the 10-byte entry; the suffix range -3 means the last three bytes, 7 to 9, and -20 is
        // clamped to the whole entry.
        val served = listOf(
            Triple("bytes=2-5", "2345", "bytes 2-5/10"),
            Triple("bytes=7-", "789", "bytes 7-9/10"),
            Triple("bytes=-3", "789", "bytes 7-9/10"),
            Triple("bytes=-20", "0123456789", "bytes 0-9/10"),
        )
        for ((range, expected, contentRange) in served) {
            val partial = get("/demo/a.txt", range)
            assertEquals(range, 206, partial.responseCode)
            assertEquals(range, contentRange, partial.getHeaderField("Content-Range"))
            assertEquals(range, expected, partial.body())
        }
        // Refused: an end of 10 past the last index 9, multiple ranges, a start after the end, and
        // a non-number; each gets 416 with the total size.
        for (range in listOf("bytes=0-10", "bytes=0-1,3-4", "bytes=5-2", "bytes=x-")) {
            val refused = get("/demo/a.txt", range)
            assertEquals(range, 416, refused.responseCode)
            assertEquals(range, "bytes */10", refused.getHeaderField("Content-Range"))
        }
    }

    @Test
    fun refusesBadPaths() {
        copyPack()
        assertEquals(404, get("/other/a.txt").responseCode)
        assertEquals(404, get("/demo/missing.txt").responseCode)
        assertEquals(404, get("/demo/nosize.bin").responseCode)
        assertEquals(404, get("/demo/img").responseCode)
        // A path naming only the pack, with no entry, is a bad request rather than a missing file.
        assertEquals(400, get("/demo").responseCode)
    }

    @Test
    fun parallelFirstRequestsShareOneLoader() {
        // Twenty thousand entries make a large header; the latch then releases eight first
        // requests for this pack together.
        val pack = File(packsDir, "big.pack").apply { writeBytes(buildPack((0 until 20_000).associate { "f$it.txt" to text })) }
        val go = CountDownLatch(1)
        val pool = Executors.newFixedThreadPool(8)
        val codes = List(8) { pool.submit<Int> { go.await(); get("/big/f1.txt").responseCode } }
        go.countDown()
        assertEquals(List(8) { 200 }, codes.map { it.get() })
        pool.shutdown()
        app.controller.pause().stop().destroy()
        // Once the activity is gone, no loader is left holding the pack open.
        assertEquals(0, File("/proc/self/fd").listFiles()!!.count { runCatching { it.canonicalPath }.getOrNull() == pack.canonicalPath })
    }

    /**
     * After destroy nothing listens on the port, so the last request fails to connect.
     */
    @Test(expected = ConnectException::class)
    fun stopsWithTheActivity() {
        copyPack()
        assertEquals(200, get("/demo/a.txt").responseCode)
        app.controller.pause().stop().destroy()
        get("/demo/a.txt").responseCode
    }
}
