/*
 * Reads byte ranges of an asset opened through AssetManager.openFd. Offsets are relative to the
 * asset and are shifted by the descriptor's start offset into the underlying file. Each call is
 * synchronized and loops until the destination slice is full.
 */
package ai.yetanother.beifa

import android.content.res.AssetManager

import java.io.FileInputStream
import java.io.IOException
import java.nio.ByteBuffer

/**
 * Random-access reader backed by an asset file descriptor.
 */
internal class AssetRandomAccessSource(
    assetManager: AssetManager,
    assetPath: String
) : RandomAccessSource {
    private val descriptor = assetManager.openFd(assetPath)
    private val input = FileInputStream(descriptor.fileDescriptor)
    private val channel = input.channel
    private val baseOffset = descriptor.startOffset

    @Synchronized
    override fun readAt(absoluteOffset: Long, dst: ByteArray, dstOffset: Int, length: Int) {
        val buffer = ByteBuffer.wrap(dst, dstOffset, length)
        // Example: with startOffset 4096, absoluteOffset 10 is read from file position 4106.
        val fileOffset = baseOffset + absoluteOffset
        var bytesRead = 0
        while (buffer.hasRemaining()) {
            val read = channel.read(buffer, bytesRead + fileOffset)
            if (read <= 0) {
                throw IOException("Unexpected EOF at offset $fileOffset")
            }
            bytesRead += read
        }
    }

    /**
     * Closes channel, stream, then descriptor.
     */
    override fun close() {
        channel.close()
        input.close()
        descriptor.close()
    }
}
