/*
 * Stores uploaded billboard photos as files named by numeric id, showing the bundled logo when
 * there are no uploads unless a marker file hides it. uploads is a sorted id list scanned once at
 * construction. Every change runs under the object's lock, updates files before the list and then
 * bumps the volatile revision that Billboards polls. removeFromTv acts only while the caller's
 * revision still matches, so a removal chosen from an outdated list is refused.
 */
package game

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.graphics.Pixmap
import com.google.zxing.BarcodeFormat
import com.google.zxing.WriterException
import com.google.zxing.qrcode.QRCodeWriter
import java.io.File
import java.io.IOException
import java.nio.ByteBuffer

private const val LOGO_ID = -1L

const val PHOTO_EDGE = 512

const val PHOTO_HEADER = 8

/**
 * 8 + 512 * 512 * 4 = 1048584 bytes, the largest allowed photo.
 */
const val MAX_PHOTO_BYTES = PHOTO_HEADER + PHOTO_EDGE * PHOTO_EDGE * 4

class BoardPhotos(private val directory: File) : BoardGallery() {
    private val hiddenLogo = directory.resolve("hidden-superracer")
    private var hidden = hiddenLogo.exists()
    // Only names that are exactly a non-negative id plus .rgba count, and their size must fit
    // between one pixel and MAX_PHOTO_BYTES; other files are ignored.
    private val uploads = directory.listFiles().orEmpty().mapNotNull { file ->
        file.nameWithoutExtension.toLongOrNull()?.takeIf {
            it >= 0 && file.name == "$it.rgba" &&
                file.length() in PHOTO_HEADER + 4L..MAX_PHOTO_BYTES
        }
    }.sorted().toMutableList()
    // With no uploads, new ids start above 2, which keeps them clear of the ids that read accepts
    // in the legacy format.
    private var lastId = uploads.lastOrNull() ?: 2L

    @Volatile
    override var revision = 0
        private set

    @Throws(WriterException::class, IOException::class)
    override fun share(): PhotoSession? {
        val address = wifiAddress() ?: return null
        val html = Gdx.files.internal("billboards.html").readBytes()
        val font = Gdx.files.internal("fonts/BarlowCondensed-BlackItalic.ttf").readBytes()
        val server = BoardServer(address, this, html, font)
        // Closes the server if url or QR encoding fails, so it is not left open.
        return try {
            val code = QRCodeWriter().encode(server.url, BarcodeFormat.QR_CODE, 1, 1)
            PhotoSession(code, server)
        } catch (e: Exception) {
            server.close()
            throw e
        }
    }

    // Returns a copy, so callers can hold it while uploads changes. An empty list means the logo
    // is hidden and nothing is to be shown.
    @Synchronized
    override fun ids() = if (uploads.isNotEmpty()) uploads.toList() else if (hidden) emptyList() else listOf(LOGO_ID)

    @Synchronized
    override fun canRestore() = uploads.isEmpty() && hidden

    @Synchronized
    override fun removeFromTv(id: Long, expectedRevision: Int): Boolean {
        if (revision != expectedRevision) return false
        // Non-negative ids are uploads; the logo can only be hidden while it is the photo being
        // shown, by creating the marker file.
        return if (id >= 0) remove(id) else if (uploads.isEmpty() && id == LOGO_ID && !hidden) {
            directory.mkdirs()
            hiddenLogo.createNewFile()
            hidden = true
            revision++
            true
        } else false
    }

    @Synchronized
    override fun restoreLogo() {
        if (!canRestore()) return
        if (hiddenLogo.exists() && !hiddenLogo.delete()) throw IOException("Cannot restore billboard")
        hidden = false
        revision++
    }

    @Synchronized
    override fun read(id: Long): BoardPhoto? {
        if (id < 0) return if (id == LOGO_ID && uploads.isEmpty() && !hidden) logo else null
        if (uploads.binarySearch(id) < 0) return null
        return try {
            val bytes = directory.resolve("$id.rgba").readBytes()
            try {
                BoardPhoto(bytes)
            } catch (_: IllegalArgumentException) {
                // The first photos may still be stored in the headerless 512x256 format
                if (id <= 2L && bytes.size == PHOTO_EDGE * 256 * 4) BoardPhoto.legacy(bytes) else null
            }
        } catch (_: IOException) {
            null
        }
    }

    @Throws(IOException::class)
    fun save(photo: BoardPhoto, replace: Long? = null): Long? = synchronized(this) {
        // Time-based ids are forced above lastId, so two saves in one millisecond still get
        // distinct, increasing ids and uploads stays sorted for binarySearch.
        val id = replace ?: maxOf(System.currentTimeMillis(), lastId + 1)
        if (replace != null && uploads.binarySearch(replace) < 0) return null
        directory.mkdirs()
        // Writing to a temp file and renaming leaves no partial file under the final name; the
        // finally delete only matters when the rename did not happen. Some systems (Windows) refuse
        // to rename onto an existing file, so a replaced photo's file goes first.
        val temp = File.createTempFile("board", ".tmp", directory)
        try {
            temp.writeBytes(photo.bytes)
            if (replace != null) directory.resolve("$id.rgba").delete()
            if (!temp.renameTo(directory.resolve("$id.rgba"))) throw IOException("Cannot save photo")
        } finally {
            temp.delete()
        }
        if (replace == null) {
            uploads.add(id)
            lastId = id
        }
        revision++
        id
    }

    @Throws(IOException::class)
    fun remove(id: Long): Boolean = synchronized(this) {
        val index = uploads.binarySearch(id)
        if (index < 0) return false
        // The file goes before the list entry, so a failed delete leaves the id listed.
        if (!directory.resolve("$id.rgba").delete()) throw IOException("Cannot remove photo")
        uploads.removeAt(index)
        revision++
        true
    }
}

/**
 * Converts the bundled image once, on first use, with blending off so its pixels, alpha included,
 * are copied unchanged.
 */
internal val logo by lazy {
    val logo = Pixmap(Gdx.files.internal("env/superracer.png"))
    val photo = Pixmap(logo.width, logo.height, Pixmap.Format.RGBA8888)
    try {
        photo.setBlending(Pixmap.Blending.None)
        photo.drawPixmap(logo, 0, 0)
        BoardPhoto(
            ByteBuffer.allocate(PHOTO_HEADER + photo.width * photo.height * 4)
                .putInt(photo.width).putInt(photo.height).put(photo.pixels).array(),
        )
    } finally {
        photo.dispose()
        logo.dispose()
    }
}
