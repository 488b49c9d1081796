// Backend stand-in (stubs/): the file storage that the app uploads to (S3 path style:
// PUT <AWS_URL><bucket>/<folder><name>, answered with the ETag md5 of the body) and reads media
// from by GET of the same path, and the GIF search (Tenor v1 form: results[].media[0].gif.url,
// next) over a few small GIFs that it draws itself.
package stubs.backend

import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import javax.imageio.ImageIO

class GifRec(val id: Int, val title: String, val tags: List<String>) {
    /** Named after the title, so that a word of it finds the file by its URL. */
    val path get() = "tenor/media/$id-$title.gif"
}

class Files {
    /** Stored files by path below the server root, e.g. "kidzoon/uploads/media/image/a.jpg". */
    val stored = ConcurrentHashMap<String, ByteArray>()
    val gifs = listOf(
        GifRec(1, "happy", listOf("exited", "excited", "happy")),
        GifRec(2, "party", listOf("exited", "excited", "party")),
        GifRec(3, "dance", listOf("exited", "happy", "dance")),
        GifRec(4, "cat", listOf("cat", "animal", "cute")),
        GifRec(5, "dog", listOf("dog", "animal", "cute")),
        GifRec(6, "hello", listOf("hello", "hi", "wave")))
    private val colours = intArrayOf(0xE53935, 0xFB8C00, 0xFDD835, 0x43A047, 0x1E88E5, 0x8E24AA)

    init {
        for (n in 1..5) stored["kidzoon/uploads/levels/level$n.png"] = draw("png", colours[n - 1], 0xFFFFFF)
        for (g in gifs) stored[g.path] = draw("gif", colours[g.id - 1], 0x212121)
    }

    /** A small square of one colour with a centred square of another. */
    private fun draw(format: String, outer: Int, inner: Int): ByteArray {
        val size = 48
        val img = BufferedImage(size, size, BufferedImage.TYPE_INT_RGB)
        for (x in 0 until size) for (y in 0 until size)
            img.setRGB(x, y, if (x in 16 until 32 && y in 16 until 32) inner else outer)
        return ByteArrayOutputStream().also { ImageIO.write(img, format, it) }.toByteArray()
    }

    /** Stores an upload and returns its ETag (md5 hex of the body). */
    fun put(path: String, body: ByteArray): String {
        stored[path] = body
        return MessageDigest.getInstance("MD5").digest(body).joinToString("") { "%02x".format(it) }
    }

    fun get(path: String): ByteArray? = stored[path]

    /** GIFs whose tags start with every word of q, from pos, at most limit; next = the position after them. */
    fun search(base: String, q: String, limit: Int, pos: Int): Map<String, Any?> {
        val words = q.lowercase().split(Regex("\\s+")).filter { it.isNotEmpty() }
        val found = gifs.filter { g -> words.all { w -> g.tags.any { it.startsWith(w) } } }
        val page = found.drop(pos).take(maxOf(0, limit))
        return obj("results" to page.map { g ->
            val url = base + g.path
            obj("id" to g.id.toString(), "title" to g.title, "tags" to g.tags, "media" to listOf(obj(
                "gif" to obj("url" to url, "dims" to listOf(48, 48), "size" to stored[g.path]?.size),
                "tinygif" to obj("url" to url, "dims" to listOf(48, 48)))))
        }, "next" to minOf(found.size, pos + page.size))
    }

    fun contentType(path: String) = when (path.substringAfterLast('.', "").lowercase()) {
        "gif" -> "image/gif"; "png" -> "image/png"; "jpg", "jpeg" -> "image/jpeg"
        "mp4" -> "video/mp4"; "mp3" -> "audio/mpeg"; "m4a" -> "audio/mp4"; "3gp" -> "video/3gpp"
        else -> "application/octet-stream"
    }
}
