package game

import com.badlogic.gdx.Input.Keys
import game.Play.BACK
import game.Play.OK
import game.Play.press
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

/** The billboards screen driven by keys, then the board layout and the texture cache the race draws from. */
class BillboardsTest {
    init { Desktop }

    @Test fun theScreenShowsAPhonesPhotoThenRemovesItHidesTheLogoAndRestoresIt() = Desktop.gl {
        val photos = Play.photos
        val app = Play.app()
        val boards = app.scene.billboards
        var view: View = BillboardView(app, share = false)
        fun press(vararg keys: Int) { view = app.press(view, *keys, idle = if (keys.isEmpty()) 1 else 0) }
        assertEquals(listOf(-1L), boards.ids)
        // A photo saved as the phone's session does shows up on the next frame.
        val id = photos.save(BoardPhoto(photoBytes(8, 4, 9)))!!
        press()
        assertEquals(listOf(id), boards.ids)
        press(OK, Keys.RIGHT, OK)
        assertEquals(listOf(-1L), boards.ids)
        assertFalse(Play.folder.resolve("$id.rgba").exists())
        // LEFT on the confirmation keeps the logo.
        press(OK, Keys.RIGHT, Keys.LEFT, OK)
        assertEquals(listOf(-1L), boards.ids)
        press(OK, Keys.RIGHT, OK)
        assertEquals(emptyList<Long>(), boards.ids)
        assertTrue(photos.canRestore())
        press(OK)
        assertEquals(listOf(-1L), boards.ids)
        press(BACK)
        assertTrue(view is HomeView)
    }

    @Test fun boardsKeepTheirGapsAndFirstAfterFindsTheNextOne() {
        val route = Route()
        val layout = BillboardLayout(7, route)
        assertTrue(layout[0] in 116f..210f)
        for (i in 1..80) {
            assertTrue(layout[i] - layout[i - 1] in MIN_GAP.toFloat()..MAX_GAP.toFloat())
            assertTrue(layout[i] % 240f in 12f..228f && route.allowsBillboard(layout[i]))
        }
        assertEquals(0, layout.firstAfter(0f))
        // An equal position is not after; a fresh layout of the same seed grows to the same boards.
        assertEquals(41, BillboardLayout(7, route).firstAfter(layout[40]))
        assertEquals(40, layout.firstAfter(layout[40] - 1f))
    }

    @Test fun texturesFollowTheIdsByModuloAndAreCachedUntilTheRevisionChanges() = Desktop.gl {
        val folder = Files.createTempDirectory("boards").toFile()
        // Listed, but not a photo.
        folder.resolve("1.rgba").writeBytes(ByteArray(PHOTO_HEADER + 8))
        val photos = BoardPhotos(folder)
        val boards = Billboards(photos, Route())
        assertNull(boards.texture(0))
        repeat(7) { photos.save(BoardPhoto(photoBytes(2, 1, it))) }
        assertEquals(listOf(1L), boards.ids)
        boards.refresh()
        assertEquals(photos.ids(), boards.ids)
        val first = boards.texture(1)!!
        assertSame(first, boards.texture(9))
        // Six textures at most: the least recently used one is let go.
        (2..7).forEach { boards.texture(it) }
        assertEquals(0, first.textureObjectHandle)
        val last = boards.texture(7)!!
        assertSame(last, boards.texture(15))
        photos.save(BoardPhoto(photoBytes(1, 2)), boards.ids[7])
        boards.refresh()
        assertNotSame(last, boards.texture(7))
        assertEquals(1 to 2, boards.texture(7)!!.let { it.width to it.height })
        boards.dispose()
    }
}
