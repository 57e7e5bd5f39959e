/*
 * Runs BoardServer on the loopback address over a temporary folder, calling it as a phone's page
 * would and checking what BoardPhotos then holds. Hand-written requests check that each refusal
 * changes nothing. The later tests use BoardPhotos directly. They check which file names count as
 * photos, the order of ids, refusing a removal chosen from an outdated list, and how the logo, id
 * -1, is hidden and restored. photoBytes writes width and height as big-endian ints, ByteBuffer's
 * default order, and then the pixels.
 */
package game

import com.badlogic.gdx.Gdx
import java.io.IOException
import java.net.InetAddress
import java.net.Socket
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpRequest.BodyPublishers
import java.net.http.HttpResponse.BodyHandlers
import java.nio.ByteBuffer
import java.nio.file.Files
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

/** Width, height, then width × height RGBA pixels of one shade. */
internal fun photoBytes(width: Int, height: Int, shade: Int = 0): ByteArray =
    ByteBuffer.allocate(PHOTO_HEADER + width * height * 4).putInt(width).putInt(height)
        .put(ByteArray(width * height * 4) { shade.toByte() }).array()

/** A phone's photo session through BoardServer (on the loopback address) and BoardPhotos, then BoardPhotos's rules. */
class PhotoSessionTest {
    // Touching Desktop starts the GL window, so Gdx.files is ready for the page and font reads.
    init { Desktop }

    // Each test gets its own empty temporary folder, so no other test's photos are listed.
    private fun folder() = Files.createTempDirectory("boards").toFile()

    @Test fun aPhoneListsAddsReplacesAndRemovesPhotosAndIsRefusedBadRequests() {
        val photos = BoardPhotos(folder())
        val page = Gdx.files.internal("billboards.html").readBytes()
        val font = Gdx.files.internal("fonts/BarlowCondensed-BlackItalic.ttf").readBytes()
        val server = BoardServer(InetAddress.getLoopbackAddress(), photos, page, font)
        // HTTP/1.1 is forced, so the client never attempts an HTTP/2 upgrade.
        val client = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build()
        // Every call carries X-Billboard: 1; the hand-written requests below show that a POST
        // without it gets 400.
        fun call(method: String, path: String, body: ByteArray? = null) = client.send(
            HttpRequest.newBuilder(URI(server.url + path)).header("X-Billboard", "1")
                .method(method, body?.let(BodyPublishers::ofByteArray) ?: BodyPublishers.noBody()).build(),
            BodyHandlers.ofByteArray())
        fun text(path: String) = String(call("GET", path).body())
        server.use {
            assertArrayEquals(page, call("GET", "").body())
            assertArrayEquals(font, call("GET", "display.ttf").body())
            // A fresh folder lists only the logo, -1.
            assertEquals("[-1]", text("gallery"))
            val wide = photoBytes(4, 2, 1)
            // 204 answers each accepted add; one photo is 4×2 and the other 2×4.
            assertEquals(listOf(204, 204), listOf(wide, photoBytes(2, 4, 2)).map { call("POST", "add", it).statusCode() })
            // The destructuring takes the first two listed ids, which the gallery check below
            // shows are in the order the photos were added.
            val (first, second) = photos.ids()
            assertEquals("[$first,$second]", text("gallery"))
            assertArrayEquals(wide, call("GET", "$first").body())
            val square = photoBytes(3, 3, 3)
            // A POST to an existing id replaces its bytes in place.
            assertEquals(204, call("POST", "$first", square).statusCode())
            assertArrayEquals(square, call("GET", "$first").body())
            assertEquals(204, call("DELETE", "$second").statusCode())
            assertEquals("[$first]", text("gallery"))
            // Four changes so far leave the revision at 4: two adds, a replace and a delete.
            assertEquals("4", text("revision"))

            // Requests a client library won't send, written by hand; each is refused before or
            // after its body, and nothing changes.
            val prefix = URI(server.url).path
            // Sends a head and body on a fresh socket and returns the status after the version,
            // such as "404 Not Found".
            fun raw(head: String, body: ByteArray = ByteArray(0)) =
                Socket(InetAddress.getLoopbackAddress(), URI(server.url).port).use {
                    it.getOutputStream().write("$head\r\n\r\n".toByteArray() + body)
                    it.getInputStream().bufferedReader().readLine().substringAfter(' ')
                }
            fun post(path: String, headers: String) = "POST $prefix$path HTTP/1.1\r\n$headers"
            // A path outside this server's own prefix gets 404.
            assertEquals("404 Not Found", raw("GET /${"0".repeat(32)}/gallery HTTP/1.1"))
            assertEquals("404 Not Found", raw("DELETE ${prefix}add HTTP/1.1\r\nX-Billboard: 1"))
            assertEquals("404 Not Found", raw(post("7", "X-Billboard: 1\r\nContent-Length: 12"), photoBytes(1, 1)))
            // PUT goes to a path that exists, so it is answered 405 rather than 404.
            assertEquals("405 Method Not Allowed", raw("PUT $prefix$first HTTP/1.1\r\nX-Billboard: 1"))
            // In order, these heads lack X-Billboard, use a chunked body, omit Content-Length,
            // give a length of 11 rather than the 12 of a 1×1 photo, or exceed MAX_PHOTO_BYTES.
            // Each gets 400 with no body sent.
            for (headers in listOf("Content-Length: 12", "X-Billboard: 1\r\nTransfer-Encoding: chunked",
                "X-Billboard: 1", "X-Billboard: 1\r\nContent-Length: 11",
                "X-Billboard: 1\r\nContent-Length: ${MAX_PHOTO_BYTES + 1}"))
                assertEquals(headers, "400 Bad Request", raw(post("add", headers)))
            // A 1×1 photo is 12 bytes; these 16 match their Content-Length but run four bytes past
            // the pixels.
            assertEquals("400 Bad Request", raw(post("add", "X-Billboard: 1\r\nContent-Length: 16"), photoBytes(1, 1) + ByteArray(4)))
            // The header here gives a width of 0, with 12 bytes sent.
            assertEquals("400 Bad Request", raw(post("$first", "X-Billboard: 1\r\nContent-Length: 12"), photoBytes(0, 1) + ByteArray(4)))
            // The gallery and revision are as before, so none of the refused requests changed
            // anything.
            assertEquals("[$first]", text("gallery"))
            assertEquals("4", text("revision"))
        }
        // Once use has closed the server, the same call fails with IOException.
        assertThrows(IOException::class.java) { text("gallery") }
    }

    @Test fun photosKeepIdOrderReadLegacyPhotosAndSkipFilesThatDontCount() = Desktop.gl {
        val folder = folder()
        // Headerless 512×256 photos are read only under the first ids.
        for (name in listOf("1.rgba", "3.rgba")) folder.resolve(name).writeBytes(ByteArray(PHOTO_EDGE * 256 * 4))
        // Leading zeros, negatives, non-numbers and other extensions are not photo names, so none
        // of them is listed.
        for (name in listOf("07.rgba", "-4.rgba", "x.rgba", "8.png")) folder.resolve(name).writeBytes(photoBytes(1, 1))
        // 9.rgba has a header but too few pixel bytes, and it is left out of the list.
        folder.resolve("9.rgba").writeBytes(ByteArray(PHOTO_HEADER + 3))
        val photos = BoardPhotos(folder)
        assertEquals(listOf(1L, 3L), photos.ids())
        assertEquals(PHOTO_EDGE to 256, photos.read(1)!!.let { it.width to it.height })
        // 3 is listed, yet a headerless file under that id reads as null.
        assertNull(photos.read(3))
        // Each new id is above every existing one and rises with each save.
        val added = List(2) { photos.save(BoardPhoto(photoBytes(1, 1)))!! }
        assertTrue(3 < added[0] && added[0] < added[1])
        assertEquals(listOf(1L, 3L) + added, BoardPhotos(folder).ids())
        // Saving to an id that is not in the folder returns null instead of creating a photo.
        assertNull(photos.save(BoardPhoto(photoBytes(1, 1)), 5))
        // A removal chosen from an outdated list is refused.
        assertFalse(photos.removeFromTv(added[0], photos.revision - 1))
        assertTrue(photos.removeFromTv(added[0], photos.revision))
        assertEquals(listOf(1L, 3L, added[1]), photos.ids())
        // -1 is not listed while photos exist, so removing it is refused.
        assertFalse(photos.removeFromTv(-1, photos.revision))
    }

    @Test fun theLogoShowsAloneAndStaysHiddenUntilRestored() = Desktop.gl {
        val folder = folder()
        val photos = BoardPhotos(folder)
        assertEquals(listOf(-1L), photos.ids())
        assertTrue(photos.read(-1)!!.width > 0)
        assertFalse(photos.canRestore())
        assertTrue(photos.removeFromTv(-1, photos.revision))
        // A new BoardPhotos over the same folder also lists nothing, so hiding the logo is kept on
        // disk.
        assertEquals(emptyList<Long>(), BoardPhotos(folder).ids())
        assertNull(photos.read(-1))
        assertTrue(photos.canRestore())
        val id = photos.save(BoardPhoto(photoBytes(1, 1)))!!
        // Once a photo exists there is nothing to restore; restoreLogo after that photo's removal
        // brings -1 back.
        assertFalse(photos.canRestore())
        photos.remove(id)
        photos.restoreLogo()
        assertEquals(listOf(-1L), BoardPhotos(folder).ids())
        // Hiding the logo, the save, the removal and the restore are four changes, so the revision
        // is 4.
        assertEquals(4, photos.revision)
    }
}
