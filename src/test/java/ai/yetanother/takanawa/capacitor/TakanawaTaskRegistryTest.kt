/*
 * Checks TakanawaTaskRegistry: inserted tasks get distinct ids, lookups return the same objects,
 * and closing removes a task and closes it once.
 */
package ai.yetanother.takanawa.capacitor

import java.io.Closeable
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Test

class TakanawaTaskRegistryTest {
    private class Task : Closeable {
        /**
         * Counts close calls so that a double close would show.
         */
        var closed = 0

        override fun close() {
            closed++
        }
    }

    @Test
    fun storesGetsAndClosesTasks() {
        val registry = TakanawaTaskRegistry<Task>()
        val first = Task()
        val second = Task()
        val firstId = registry.insert(first)
        val secondId = registry.insert(second)
        assertNotEquals(firstId, secondId)
        assertSame(first, registry.get(firstId))
        assertSame(second, registry.getOrNull(secondId))
        assertEquals(2, registry.size())

        registry.close(firstId)
        // A second close of the same id finds nothing and does not close the task again.
        registry.close(firstId)
        assertEquals(1, first.closed)
        assertNull(registry.getOrNull(firstId))
        // get throws for a removed id, while getOrNull gives null.
        assertEquals("unknown download task: $firstId", assertThrows(IllegalArgumentException::class.java) { registry.get(firstId) }.message)

        // closeAll closes the remaining task and empties the registry.
        registry.closeAll()
        assertEquals(1, second.closed)
        assertEquals(0, registry.size())
    }
}
