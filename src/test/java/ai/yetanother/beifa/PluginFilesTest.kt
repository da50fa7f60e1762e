/*
 * Each test gets a fresh AppHarness, built with the instance and destroyed in tearDown, and calls
 * plugin methods through it. Files live in the activity's cache directory and are passed by
 * absolute path in the filePath option. Answers are unpacked with data or errorMessage, which also
 * assert whether the call resolved or was rejected.
 */
package ai.yetanother.beifa

import android.view.WindowManager
import java.io.File
import java.security.MessageDigest
import kotlin.random.Random
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The plugin's file, hash and screen jobs and its activity events, called as the page calls them. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebViewShadow::class])
class PluginFilesTest {
    private val app = AppHarness()
    private val dir = app.activity.cacheDir

    @After
    fun tearDown() {
        app.controller.pause().stop().destroy()
    }

    /**
     * Absolute path under the cache directory; callers add further options to the returned object.
     */
    private fun path(name: String) = JSONObject().put("filePath", File(dir, name).absolutePath)

    @Test
    fun writesReadsMeasuresAndDeletesFiles() {
        // The parent directories a/b do not exist yet, so writing creates them.
        assertTrue(app.call("writeTextFile", path("a/b/note.txt").put("content", "héllo")).getBoolean("success"))
        assertTrue(app.call("fileExists", path("a/b/note.txt")).data().getBoolean("exists"))
        // "héllo" is six UTF-8 bytes because é takes two; the size comes back as a string.
        assertEquals("6", app.call("getFileSize", path("a/b/note.txt")).data().getString("size"))
        assertEquals("héllo", app.call("readTextFile", path("a/b/note.txt")).data().getString("content"))
        assertTrue(app.call("deleteFile", path("a/b/note.txt")).data().getBoolean("success"))
        // Deleting a file that is already gone still resolves, with success false in the data
        // rather than a rejection.
        assertFalse(app.call("deleteFile", path("a/b/note.txt")).data().getBoolean("success"))
        assertFalse(app.call("fileExists", path("a/b/note.txt")).data().getBoolean("exists"))
        val packs = File(app.activity.getExternalFilesDir(null), "packs")
        // getPacksDirectory recreates the directory when it is missing and answers its absolute
        // path.
        packs.deleteRecursively()
        assertEquals(packs.absolutePath, app.call("getPacksDirectory").data().getString("path"))
        assertTrue(packs.isDirectory)
    }

    @Test
    fun rejectsMissingFilesAndParameters() {
        assertEquals("File not found", app.call("getFileSize", path("none")).errorMessage())
        assertEquals("Failed to read file", app.call("readTextFile", path("none")).errorMessage())
        assertEquals("Failed to calculate hash", app.call("calculateFileSHA512", path("none")).errorMessage())
        for (method in listOf("fileExists", "getFileSize", "writeTextFile", "readTextFile", "deleteFile", "calculateFileSHA512")) {
            // A blank path counts as missing for every file method.
            assertEquals(method, "Missing 'filePath' parameter", app.call(method, JSONObject().put("filePath", " ")).errorMessage())
        }
        assertEquals("Missing 'content' parameter", app.call("writeTextFile", path("x")).errorMessage())
        // Called with no options at all.
        assertEquals("Missing 'disabled' parameter", app.call("setScreenSleepDisabled").errorMessage())
    }

    @Test
    fun hashesWithProgressEndingAtOne() {
        // Subscribing first gives the id under which hashProgress events arrive during the hash.
        val events = app.listen("hashProgress")
        // Seeded, so every run hashes the same 20 MiB.
        val bytes = Random(7).nextBytes(20 * 1024 * 1024)
        File(dir, "big.bin").writeBytes(bytes)
        // Lowercase hex with two digits per byte, so a SHA-512 digest is 128 characters.
        val expected = MessageDigest.getInstance("SHA-512").digest(bytes).joinToString("") { "%02x".format(it) }
        val hash = app.call("calculateFileSHA512", path("big.bin")).data().getString("hash")
        assertEquals(128, hash.length)
        assertEquals(expected, hash)
        val last = app.received(events).last().getJSONObject("data")
        assertEquals(1.0, last.getDouble("progress"), 0.0)
        // totalBytes arrives as a string.
        assertEquals(bytes.size.toString(), last.getString("totalBytes"))

        File(dir, "empty.bin").writeBytes(ByteArray(0))
        // An empty file still hashes to the digest of no input but sends no progress event.
        val before = app.received(events).size
        assertEquals(
            MessageDigest.getInstance("SHA-512").digest().joinToString("") { "%02x".format(it) },
            app.call("calculateFileSHA512", path("empty.bin")).data().getString("hash"),
        )
        assertEquals(before, app.received(events).size)
    }

    @Test
    fun keepsTheScreenOnWhenAsked() {
        val flags = { app.activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON }
        assertTrue(app.call("setScreenSleepDisabled", JSONObject().put("disabled", true)).getBoolean("success"))
        assertEquals(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, flags())
        assertTrue(app.call("setScreenSleepDisabled", JSONObject().put("disabled", false)).getBoolean("success"))
        assertEquals(0, flags())
    }

    @Test
    fun tellsThePageWhenTheActivityPausesAndResumes() {
        // Pause then resume should produce two events, isActive false then true, in that order.
        val events = app.listen("activityStateChanged")
        app.controller.pause().resume()
        val states = app.await(events, 2).map { it.getJSONObject("data").getBoolean("isActive") }
        assertEquals(listOf(false, true), states)
    }
}
