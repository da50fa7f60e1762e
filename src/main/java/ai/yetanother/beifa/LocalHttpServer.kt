/*
 * Serves entries stored inside .pack files over HTTP on the loopback address, at URLs of the form
 * /packageId/path-inside-pack. Each request gets a PackLoader for the package from a shared cache.
 * It then checks that the entry exists and has a size, picks a MIME type from the extension, and
 * streams either the whole entry or one byte range. Loaders open on first use and stay open until
 * cleanup() closes them; the cache is only touched under its lock.
 */
package ai.yetanother.beifa

import android.util.Log

import fi.iki.elonen.NanoHTTPD

import java.io.File

import kotlin.math.max

class LocalHttpServer(private val downloadedPacksDir: File, port: Int = 45285) : NanoHTTPD("127.0.0.1", port) {

    companion object {
        private const val TAG = "LocalHttpServer"
    }

    /**
     * Loaders stay open here until cleanup() closes them. Request threads share it, so it is only
     * used while holding its lock.
     */
    private val packLoaderCache = mutableMapOf<String, PackLoader>()

    /**
     * Inclusive bounds as in the Range header: bytes=0-99 gives start 0, end 99, contentLength
     * 100.
     */
    private data class ByteRange(val start: Int, val end: Int) {
        val contentLength: Int get() = end - start + 1
    }

    override fun serve(session: IHTTPSession): Response {
        try {
            // "/abc/img/a.png" becomes [abc, img/a.png]. The limit keeps later slashes in the file
            // path, while "/abc" yields one element and is rejected.
            val path = session.uri.removePrefix("/").split("/", limit = 2)

            if (path.size != 2) {
                return newFixedLengthResponse(
                    Response.Status.BAD_REQUEST,
                    MIME_PLAINTEXT,
                    "Invalid path format"
                )
            }

            val packageId = path[0]
            val filePath = path[1]

            val packLoader = getPackLoader(packageId)
                ?: return newFixedLengthResponse(
                    Response.Status.NOT_FOUND,
                    MIME_PLAINTEXT,
                    "Pack file not found"
                )

            if (!packLoader.exists(filePath)) {
                return newFixedLengthResponse(
                    Response.Status.NOT_FOUND,
                    MIME_PLAINTEXT,
                    "File not found in pack"
                )
            }

            val fileSize = packLoader.getFileSize(filePath)
                ?: return newFixedLengthResponse(
                    Response.Status.NOT_FOUND,
                    MIME_PLAINTEXT,
                    "File has no size"
                )

            val mimeType = getMimeType(filePath.substringAfterLast('.', ""))
            // NanoHTTPD stores header names in lower case.
            val rangeHeader = session.headers["range"]

            // A Range header in any other unit falls through to a full 200 response.
            return if (rangeHeader != null && rangeHeader.startsWith("bytes=")) {
                handleRangeRequest(packLoader, filePath, fileSize, rangeHeader, mimeType)
            } else {
                handleNormalRequest(packLoader, filePath, fileSize, mimeType)
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error serving request", e)
            return newFixedLengthResponse(
                Response.Status.INTERNAL_ERROR,
                MIME_PLAINTEXT,
                "Internal server error: ${e.message}"
            )
        }
    }

    private fun getPackLoader(packageId: String): PackLoader? {
        // Lookup and creation share one lock, so concurrent first requests open only one loader. A
        // missing pack is not cached and is checked again on each request.
        return synchronized(packLoaderCache) {
            packLoaderCache[packageId] ?: createPackLoader(packageId)?.also {
                packLoaderCache[packageId] = it
            }
        }
    }

    private fun createPackLoader(packageId: String): PackLoader? {
        // Example: package id abc maps to downloadedPacksDir/abc.pack.
        val packFile = File(downloadedPacksDir, "$packageId.pack")
        return if (packFile.exists()) {
            PackLoader.fromFile(packFile.absolutePath)
        } else {
            null
        }
    }

    private fun handleNormalRequest(
        packLoader: PackLoader,
        filePath: String,
        fileSize: Int,
        mimeType: String
    ): Response {
        val response = newFixedLengthResponse(
            Response.Status.OK,
            mimeType,
            packLoader.openStream(filePath, 0, fileSize),
            fileSize.toLong()
        )
        // Accept-Ranges tells clients they may send Range requests.
        response.addHeader("Accept-Ranges", "bytes")
        response.addHeader("Content-Length", fileSize.toString())
        response.addHeader("Cache-Control", "no-cache")
        response.addHeader("Access-Control-Allow-Origin", "*")
        return response
    }

    private fun handleRangeRequest(
        packLoader: PackLoader,
        filePath: String,
        fileSize: Int,
        rangeHeader: String,
        mimeType: String
    ): Response {
        val range = parseSingleRange(rangeHeader, fileSize)
            ?: return newFixedLengthResponse(
                Response.Status.RANGE_NOT_SATISFIABLE,
                MIME_PLAINTEXT,
                ""
            ).apply {
                addHeader("Accept-Ranges", "bytes")
                addHeader("Content-Range", "bytes */$fileSize")
                addHeader("Access-Control-Allow-Origin", "*")
            }

        // Example: bytes=100-199 on a 1000-byte file streams 100 bytes from offset 100, with
        // Content-Range "bytes 100-199/1000".
        val response = newFixedLengthResponse(
            Response.Status.PARTIAL_CONTENT,
            mimeType,
            packLoader.openStream(filePath, range.start, range.contentLength),
            range.contentLength.toLong()
        )
        response.addHeader("Accept-Ranges", "bytes")
        response.addHeader("Content-Range", "bytes ${range.start}-${range.end}/$fileSize")
        response.addHeader("Content-Length", range.contentLength.toString())
        response.addHeader("Cache-Control", "no-cache")
        response.addHeader("Access-Control-Allow-Origin", "*")
        return response
    }

    private fun parseSingleRange(rangeHeader: String, fileSize: Int): ByteRange? {
        // A zero-size entry has no satisfiable range, so any Range on it gets 416.
        if (fileSize <= 0) return null

        val rawRange = rangeHeader.removePrefix("bytes=")
        // A multi-range request is answered with 416, not with the whole entry.
        if (rawRange.contains(",")) return null

        val parsed = rawRange.split("-", limit = 2)
        if (parsed.size != 2) return null

        val startText = parsed[0].trim()
        val endText = parsed[1].trim()

        // Suffix form: bytes=-500 on 1000 bytes gives 500-999. A longer suffix clamps start to 0,
        // so bytes=-5000 gives 0-999.
        if (startText.isEmpty()) {
            val suffixLength = endText.toIntOrNull() ?: return null
            if (suffixLength <= 0) return null
            val start = max(fileSize - suffixLength, 0)
            val end = fileSize - 1
            return ByteRange(start, end)
        }

        val start = startText.toIntOrNull() ?: return null
        // Open-ended form: bytes=200- runs to the last byte.
        val end = if (endText.isEmpty()) {
            fileSize - 1
        } else {
            endText.toIntOrNull() ?: return null
        }

        // An end past the file is rejected rather than clamped, so bytes=0-2000 on a 1000-byte
        // file gets 416.
        if (start < 0 || start >= fileSize || end < start || end >= fileSize) {
            return null
        }
        return ByteRange(start, end)
    }

    /**
     * Matching ignores case; an unknown extension or a name without a dot maps to
     * application/octet-stream.
     */
    private fun getMimeType(fileExtension: String): String = when (fileExtension.lowercase()) {
        "json" -> "application/json"
        "jpg", "jpeg" -> "image/jpeg"
        "png" -> "image/png"
        "gif" -> "image/gif"
        "svg" -> "image/svg+xml"
        "txt" -> "text/plain"
        "mp3" -> "audio/mpeg"
        "ogg" -> "audio/ogg"
        "wav" -> "audio/wav"
        "m4a" -> "audio/mp4"
        "aac" -> "audio/aac"
        "opus" -> "audio/opus"
        "webp" -> "image/webp"
        "mp4" -> "video/mp4"
        "webm" -> "video/webm"
        "mov" -> "video/quicktime"
        "m4v" -> "video/x-m4v"
        "vtt" -> "text/vtt"
        else -> "application/octet-stream"
    }

    /**
     * Closes and drops every cached loader. A later request opens loaders again on demand.
     */
    fun cleanup() {
        synchronized(packLoaderCache) {
            packLoaderCache.values.forEach { it.close() }
            packLoaderCache.clear()
        }
    }
}
