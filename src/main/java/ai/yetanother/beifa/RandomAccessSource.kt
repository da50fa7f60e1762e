/*
 * Declares positional reads over a pack's bytes plus closing; the array-returning read allocates
 * the array and delegates to the filling read, so it throws whenever that read does.
 */
package ai.yetanother.beifa

/**
 * Positional reads over a pack's bytes, whether a file or an asset.
 */
internal interface RandomAccessSource : AutoCloseable {
    /**
     * Fills dst from dstOffset with exactly length bytes that start at absoluteOffset, or throws.
     */
    fun readAt(absoluteOffset: Long, dst: ByteArray, dstOffset: Int, length: Int)

    /**
     * Allocates a fresh array of exactly length bytes and hands it to the filling overload at
     * index 0.
     */
    fun readAt(absoluteOffset: Long, length: Int): ByteArray =
        ByteArray(length).also { readAt(absoluteOffset, it, 0, length) }

    override fun close()
}
