package game

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import java.nio.ByteBuffer
import java.nio.file.Files

/** The gallery rules BoardPhotos keeps, which the browser's gallery runs through: the default logo, hiding and restoring it, stale removals. */
class GalleryRulesTest {
    init { Desktop }

    private val folder = Files.createTempDirectory("gallery").toFile()

    private fun photo(width: Int, height: Int) =
        BoardPhoto(ByteBuffer.allocate(PHOTO_HEADER + width * height * 4).putInt(width).putInt(height).array())

    @Test fun theLogoShowsOnlyWhileThereAreNoPhotos() = Desktop.gl {
        val photos = BoardPhotos(folder)
        assertEquals(listOf(-1L), photos.ids())
        assertSame(logo, photos.read(-1L))
        val id = photos.save(photo(512, 256))!!
        assertEquals(listOf(id), photos.ids())
        assertNull(photos.read(-1L))
        assertEquals(listOf(512, 256), photos.read(id)!!.let { listOf(it.width, it.height) })
        // The logo can't be hidden while photos show; removing the last photo brings it back.
        assertFalse(photos.removeFromTv(-1L, photos.revision))
        assertTrue(photos.removeFromTv(id, photos.revision))
        assertEquals(listOf(-1L), BoardPhotos(folder).ids())
    }

    @Test fun aHiddenLogoStaysHiddenUntilRestored() {
        val photos = BoardPhotos(folder)
        assertFalse(photos.canRestore())
        assertTrue(photos.removeFromTv(-1L, photos.revision))
        assertEquals(emptyList<Long>(), photos.ids())
        assertTrue(BoardPhotos(folder).canRestore())
        BoardPhotos(folder).restoreLogo()
        val again = BoardPhotos(folder)
        assertEquals(listOf(-1L), again.ids())
        assertFalse(again.canRestore())
    }

    @Test fun aRemovalOnAStaleRevisionIsRefused() {
        val photos = BoardPhotos(folder)
        val first = photos.save(photo(4, 4))!!
        val seen = photos.revision
        photos.save(photo(2, 8))
        assertFalse(photos.removeFromTv(first, seen))
        assertEquals(2, photos.ids().size)
        assertTrue(photos.removeFromTv(first, photos.revision))
        assertEquals(1, photos.ids().size)
    }
}
