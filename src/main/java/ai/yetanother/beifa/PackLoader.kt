/*
 * Reads files out of a single archive through a random-access source, opened from either a file
 * path or an app asset. At construction it reads a little-endian length at byte 12, parses the
 * JSON header that follows at byte 16 into a tree of FileMeta entries, and works out where the
 * 4-byte-aligned body starts. Paths are resolved by walking that tree. Each read turns a path and
 * an optional range into an absolute source offset, then returns the bytes directly or as a
 * bounded stream over the same source; close releases the source.
 */
package ai.yetanother.beifa

import android.content.res.AssetManager
import android.util.Log
import java.io.File
import java.io.InputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.json.JSONObject

/**
 * The constructor is private, so instances come only from fromFile or fromAsset.
 */
internal class PackLoader private constructor(
    private val source: RandomAccessSource
) : AutoCloseable {

    /**
     * An absolute position in the source and a byte count, already checked against the entry's
     * size.
     */
    private data class FileRead(
        val absoluteOffset: Long,
        val length: Int
    )

    private val fileMeta: FileMeta
    private val bodyOffset: Int

    init {
        val headerStringSizeBytes = source.readAt(12, 4)
        val headerStringSize = ByteBuffer.wrap(headerStringSizeBytes)
            .order(ByteOrder.LITTLE_ENDIAN)
            .int
        val headerJsonBytes = source.readAt(16, headerStringSize)
        val headerJson = headerJsonBytes.toString(Charsets.UTF_8)
        fileMeta = parseFileMeta(JSONObject(headerJson))
        // The body starts after the header, padded up to a multiple of 4: a 37-byte header gives
        // 53, padded by 3 to 56, while a 36-byte header gives 52 with no padding.
        val bodyOffsetRaw = 16 + headerStringSize
        val padding = (4 - bodyOffsetRaw % 4) % 4
        bodyOffset = bodyOffsetRaw + padding
    }

    private fun parseFileMeta(json: JSONObject): FileMeta {
        // Missing keys give null rather than a default; the offset is kept as text and parsed only
        // when a file is read.
        val size = if (json.has("size")) json.optInt("size") else null
        val offset = if (json.has("offset")) json.optString("offset") else null
        val files = json.optJSONObject("files")?.let { filesJson ->
            buildMap<String, FileMeta> {
                for (key in filesJson.keys()) {
                    // Recurses into each child, so directories can nest to any depth.
                    put(key, parseFileMeta(filesJson.getJSONObject(key)))
                }
            }
        }
        return FileMeta(size = size, offset = offset, files = files)
    }

    private fun getFileMeta(filePath: String): FileMeta? {
        // An empty path means the root entry.
        if (filePath.isEmpty()) return fileMeta
        // Empty segments are dropped, so "/a//b" resolves like "a/b" and "/" returns the root;
        // once a segment is missing, the rest of the walk yields null.
        val parts = filePath.split("/").filter { it.isNotEmpty() }
        var current: FileMeta? = fileMeta
        for (part in parts) {
            current = current?.files?.get(part)
        }
        return current
    }

    /**
     * True for directories as well as files, since any entry found in the tree counts.
     */
    fun exists(path: String): Boolean = getFileMeta(path) != null

    fun getFileSize(path: String): Int? = getFileMeta(path)?.size

    private fun resolveFileRead(
        path: String,
        offset: Int,
        length: Int?
    ): FileRead {
        val meta = getFileMeta(path)
            ?: throw IllegalArgumentException("File not found: $path")
        val fileSize = meta.size
            ?: throw IllegalArgumentException("File has no size")
        if (offset < 0) throw IllegalArgumentException("Requested offset is invalid")

        val offsetStr = meta.offset
            ?: throw IllegalArgumentException("File has no offset")

        val fileOffset = offsetStr.toLongOrNull()
            ?: run {
                Log.e("PackLoader", "Failed to parse offset: '$offsetStr' for path: $path")
                throw IllegalArgumentException("Invalid file offset: '$offsetStr'")
            }

        // Without a length the read runs to the end of the entry: size 50 at offset 10 gives 40,
        // while size 50, offset 10 and length 45 would end at 55 and are rejected.
        val readLength = length ?: (fileSize - offset)
        if (readLength < 0) throw IllegalArgumentException("Requested length is invalid")
        if (offset.toLong() + readLength > fileSize) {
            throw IllegalArgumentException("Requested range is out of bounds")
        }

        // For example, body offset 56, entry offset "100" and requested offset 10 give an absolute
        // offset of 166.
        return FileRead(
            absoluteOffset = bodyOffset + fileOffset + offset.toLong(),
            length = readLength
        )
    }

    /**
     * Calls are serialized on this loader's monitor.
     */
    @Synchronized
    fun read(path: String, offset: Int = 0, length: Int? = null): ByteArray {
        val fileRead = resolveFileRead(path, offset, length)
        return source.readAt(fileRead.absoluteOffset, fileRead.length)
    }

    fun openStream(path: String, offset: Int = 0, length: Int? = null): InputStream {
        val fileRead = resolveFileRead(path, offset, length)
        // The stream covers only the resolved range and reads from the shared source on demand;
        // closing it does not close the loader.
        return RandomAccessInputStream(source, fileRead.absoluteOffset, fileRead.length)
    }

    override fun close() = source.close()

    private class RandomAccessInputStream(
        private val source: RandomAccessSource,
        private val absoluteOffset: Long,
        private val length: Int
    ) : InputStream() {
        private var position = 0

        override fun read(): Int {
            val buffer = ByteArray(1)
            val read = read(buffer, 0, 1)
            // Masks the byte to 0..255 so a data byte can't be confused with the -1 end marker.
            return if (read < 0) -1 else buffer[0].toInt() and 0xff
        }

        override fun read(buffer: ByteArray, offset: Int, byteCount: Int): Int {
            // A zero-byte request returns 0 even at the end of the range.
            if (byteCount == 0) return 0
            if (position >= length) return -1
            // Clamps the request to the bytes left in the range, so a read never crosses into the
            // next entry.
            val toRead = minOf(byteCount, length - position)
            source.readAt(
                absoluteOffset = absoluteOffset + position,
                dst = buffer,
                dstOffset = offset,
                length = toRead
            )
            position += toRead
            return toRead
        }

        override fun skip(byteCount: Long): Long {
            if (byteCount <= 0) return 0
            // Never skips past the end of the range, and a count of zero or less skips nothing.
            val skipped = minOf(byteCount, (length - position).toLong())
            position += skipped.toInt()
            return skipped
        }

        // Exact count of bytes left in the range.
        override fun available(): Int = length - position
    }

    companion object {
        fun fromFile(asarPath: String): PackLoader =
            PackLoader(FileRandomAccessSource(File(asarPath)))

        fun fromAsset(assetManager: AssetManager, assetPath: String): PackLoader =
            PackLoader(AssetRandomAccessSource(assetManager, assetPath))
    }
}
