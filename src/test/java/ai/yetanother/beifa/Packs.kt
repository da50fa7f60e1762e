/*
 * Builds in-memory pack files for tests, nesting each entry under "files" objects by its path
 * segments and appending contents to one body buffer in the map's order.
 */
package ai.yetanother.beifa

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.json.JSONObject

/**
 * Makes a .pack as PackLoader reads it: int32 little-endian header length at byte 12, the UTF-8
 * JSON header from byte 16, the body aligned to 4, entry offsets relative to the body. Paths with
 * "/" nest; a null content makes an entry with no size.
 */
fun buildPack(entries: Map<String, ByteArray?>): ByteArray {
    val root = JSONObject()
    val body = ByteArrayOutputStream()
    for ((path, content) in entries) {
        var node = root
        // All segments but the last are directories, created on first use and shared by later
        // paths.
        for (part in path.split("/").dropLast(1)) {
            val files = node.optJSONObject("files") ?: JSONObject().also { node.put("files", it) }
            node = files.optJSONObject(part) ?: JSONObject().also { files.put(part, it) }
        }
        val entry = JSONObject()
        if (content != null) {
            // The offset is written as a string and the size as a number; the offset is the body
            // length before this content.
            entry.put("size", content.size).put("offset", body.size().toString())
            body.write(content)
        }
        val files = node.optJSONObject("files") ?: JSONObject().also { node.put("files", it) }
        files.put(path.substringAfterLast('/'), entry)
    }
    val header = root.toString().toByteArray()
    val out = ByteArrayOutputStream()
    out.write(ByteArray(12))
    out.write(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(header.size).array())
    out.write(header)
    // Pads after the header; for example, a 30-byte header ends at byte 46 and gets two zero bytes
    // to reach 48.
    while (out.size() % 4 != 0) out.write(0)
    out.write(body.toByteArray())
    return out.toByteArray()
}
