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
     * Serializes reads that share one channel.
     */
    @Synchronized
    override fun readAt(offset: Long, target: ByteArray, targetOffset: Int, length: Int) {
        val buffer = ByteBuffer.wrap(target, targetOffset, length)
        // Positional reads leave the channel position unchanged, so progress is tracked here.
        var fileOffset = offset
        while (buffer.hasRemaining()) {
            val read = channel.read(buffer, fileOffset)
            // A short read loops. -1 or 0 means the file ended before length bytes.
            if (read <= 0) {
                throw IOException("Unexpected EOF at offset $offset")
            }
            fileOffset += read
        }
    }

    override fun close() {
        channel.close()
        input.close()
    }
}
