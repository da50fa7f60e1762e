/*
 * Reads byte ranges of a local file with positional channel reads, looping until the requested
 * slice of the destination array is filled.
 */
package ai.yetanother.beifa

import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.nio.ByteBuffer

/**
 * Random-access reader backed by a local file.
 */
internal class FileRandomAccessSource(file: File) : RandomAccessSource {
    private val input = FileInputStream(file)
    private val channel = input.channel

    /**
     * Serializes calls on one instance.
     */
    @Synchronized
    override fun readAt(absoluteOffset: Long, dst: ByteArray, dstOffset: Int, length: Int) {
        val buffer = ByteBuffer.wrap(dst, dstOffset, length)
        var fileOffset = absoluteOffset
        while (buffer.hasRemaining()) {
            // A positional read leaves the channel's position unchanged. A result of 0 or -1 ends
            // the read with an IOException.
            val read = channel.read(buffer, fileOffset)
            if (read <= 0) {
                throw IOException("Unexpected EOF at offset $absoluteOffset")
            }
            fileOffset += read
        }
    }

    override fun close() {
        channel.close()
        input.close()
    }
}
