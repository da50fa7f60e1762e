/*
 * Exercises PackLoader on packs that buildPack writes into the cache directory and on one shipped
 * in the test assets. It covers path normalisation, directory versus entry lookups, ranged reads,
 * stream skips, and the argument checks that reject reads outside an entry.
 */
package ai.yetanother.beifa

import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PackLoaderTest {
    private val context = RuntimeEnvironment.getApplication()

    private fun loaderOf(entries: Map<String, ByteArray?>): PackLoader {
        // Rewrites the same file for each test, so every loader sees only the entries passed in.
        val file = File(context.cacheDir, "test.pack").apply { writeBytes(buildPack(entries)) }
        return PackLoader.fromFile(file.absolutePath)
    }

    @Test
    fun resolvesNestedPathsAndOffsets() {
        // A 3-byte first entry leaves the second one at body offset 3, whatever the header's padding.
        loaderOf(mapOf("x.bin" to byteArrayOf(9, 9, 9), "a/b/c.txt" to "hello".toByteArray())).use { pack ->
            assertTrue(pack.exists("/a//b/c.txt"))
            // Directories count as existing paths, but getFileSize gives null for them.
            assertTrue(pack.exists("a/b"))
            assertFalse(pack.exists("a/x"))
            assertNull(pack.getFileSize("a"))
            assertEquals(5, pack.getFileSize("a/b/c.txt"))
            assertEquals("hello", String(pack.read("a/b/c.txt")))
            // Offset 2 with length 2 of "hello" spans indexes 2 and 3, giving "ll"; without a
            // length the read runs to the entry's end.
            assertEquals("ll", String(pack.read("a/b/c.txt", offset = 2, length = 2)))
            assertEquals("lo", String(pack.read("a/b/c.txt", offset = 3)))
            // From offset 1 the stream sees "ello": skipping 2 leaves "lo", read gives 'l', one
            // byte stays available, and skip stops at the entry's end.
            val stream = pack.openStream("a/b/c.txt", offset = 1)
            assertEquals(2, stream.skip(2))
            assertEquals('l'.code, stream.read())
            assertEquals(1, stream.available())
            assertEquals(1, stream.skip(10))
            assertEquals(-1, stream.read())
        }
    }

    @Test
    fun refusesReadsOutsideAnEntry() {
        loaderOf(mapOf("a.txt" to "abc".toByteArray(), "nosize" to null)).use { pack ->
            assertArrayEquals(ByteArray(0), pack.read("a.txt", offset = 3))
            assertThrows(IllegalArgumentException::class.java) { pack.read("a.txt", offset = 4) }
            // Offset 1 plus length 3 ends at 4, past the end of the 3-byte entry.
            assertThrows(IllegalArgumentException::class.java) { pack.read("a.txt", offset = 1, length = 3) }
            assertThrows(IllegalArgumentException::class.java) { pack.read("a.txt", offset = -1) }
            assertThrows(IllegalArgumentException::class.java) { pack.read("missing") }
            // An entry without a size cannot be streamed.
            assertThrows(IllegalArgumentException::class.java) { pack.openStream("nosize") }
        }
    }

    @Test
    fun readsAPackKeptInTheAssets() {
        PackLoader.fromAsset(context.assets, "sample.pack").use { pack ->
            assertEquals("hello from the assets", String(pack.read("docs/hello.txt")))
            assertEquals("assets", String(pack.openStream("docs/hello.txt", offset = 15).readBytes()))
        }
    }
}
