/*
 * Wraps a photo stored as a big-endian width and height header followed by RGBA8888 pixels. It
 * rejects any array whose size does not match that header and copies the pixels into a Pixmap on
 * demand.
 */
package game

import com.badlogic.gdx.graphics.Pixmap
import java.nio.Buffer
import java.nio.ByteBuffer

class BoardPhoto(val bytes: ByteArray) {
    val width: Int
    val height: Int

    init {
        require(bytes.size >= PHOTO_HEADER)
        val header = ByteBuffer.wrap(bytes)
        width = header.int
        height = header.int
        require(width in 1..PHOTO_EDGE && height in 1..PHOTO_EDGE)
        // A 512x256 photo must be exactly 8 + 512 * 256 * 4 = 524296 bytes.
        require(bytes.size == PHOTO_HEADER + width * height * 4)
    }

    fun pixmap() = Pixmap(width, height, Pixmap.Format.RGBA8888).also {
        val pixels = it.pixels
        pixels.put(bytes, PHOTO_HEADER, bytes.size - PHOTO_HEADER)
        (pixels as Buffer).flip()
    }

    companion object {
        // Legacy photos are raw 512x256 RGBA data without a size header
        fun legacy(rgba: ByteArray) = BoardPhoto(
            ByteBuffer.allocate(PHOTO_HEADER + rgba.size)
                .putInt(PHOTO_EDGE).putInt(256).put(rgba).array(),
        )
    }
}
