package game

import com.badlogic.gdx.Gdx
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** MenuPointer's rules: screen pixels to design coordinates, the topmost target, and which releases select. */
class MenuPointerTest {
    init { Desktop }

    private val picked = ArrayList<String>()
    private val pointer = MenuPointer {}

    /** One frame with these targets, each a name and its left, bottom, width and height. */
    private fun frame(vararg targets: Pair<String, List<Float>>) {
        pointer.beginFrame()
        targets.forEach { (name, r) -> pointer.add(r[0], r[1], r[2], r[3]) { picked += name } }
        pointer.endFrame()
    }

    /** Pixel at the given fraction of the window, y counted from its top as the screen does. */
    private fun px(fx: Float, fy: Float) = Pair((Gdx.graphics.width * fx).toInt(), (Gdx.graphics.height * fy).toInt())

    @Test fun screenPixelsMapToDesignCoordinatesWithYUp() = Desktop.gl {
        // A quarter down the screen is 540 up the 720-high design, halfway across is 640.
        val (x, y) = px(.5f, .25f)
        pointer.mouseMoved(x, y)
        pointer.beginFrame()
        assertTrue(pointer.add(630f, 530f, 20f, 20f) {})
        assertFalse(pointer.add(630f, 170f, 20f, 20f) {})
        pointer.endFrame()
        frame("up" to listOf(630f, 530f, 20f, 20f), "flipped" to listOf(630f, 170f, 20f, 20f))
        assertTrue(pointer.touchDown(x, y, 0, 0))
        assertTrue(pointer.touchUp(x, y, 0, 0))
        assertEquals(listOf("up"), picked)
    }

    @Test fun theTopmostTargetTakesThePress() = Desktop.gl {
        frame("under" to listOf(0f, 0f, 1280f, 720f), "over" to listOf(600f, 300f, 80f, 120f))
        val (x, y) = px(.5f, .5f)
        pointer.touchDown(x, y, 0, 0)
        pointer.touchUp(x, y, 0, 0)
        assertEquals(listOf("over"), picked)
    }

    @Test fun aPressReleasedElsewhereSelectsNothing() = Desktop.gl {
        frame("button" to listOf(0f, 0f, 640f, 720f))
        val (x, y) = px(.25f, .5f)
        val (ox, oy) = px(.75f, .5f)
        assertTrue(pointer.touchDown(x, y, 0, 0))
        assertFalse(pointer.touchUp(ox, oy, 0, 0))
        // The press is spent: a later release on the button selects nothing either.
        assertFalse(pointer.touchUp(x, y, 0, 0))
        assertEquals(emptyList<String>(), picked)
    }

    @Test fun clearDropsAPendingPress() = Desktop.gl {
        frame("button" to listOf(0f, 0f, 1280f, 720f))
        val (x, y) = px(.5f, .5f)
        assertTrue(pointer.touchDown(x, y, 0, 0))
        pointer.clear()
        frame("button" to listOf(0f, 0f, 1280f, 720f))
        assertFalse(pointer.touchUp(x, y, 0, 0))
        assertEquals(emptyList<String>(), picked)
    }
}
