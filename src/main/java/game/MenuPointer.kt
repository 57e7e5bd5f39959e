/*
 * Maps screen pixels to 1280x720 design coordinates with y pointing up, swaps the system cursor on
 * hover, and runs a target's action on release. Per frame the order is beginFrame, add for each
 * control, then endFrame. Presses are matched against the targets left from the latest frame.
 */
package game

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.InputAdapter
import com.badlogic.gdx.graphics.Cursor

/** Routes touch and pointer input to the on-screen controls of the current
 *  frame: each call to [add] registers a clickable area, and the topmost one
 *  under the pointer takes the press. */
class MenuPointer(val fullscreen: Runnable) : InputAdapter() {
    private class Target(val x: Float, val y: Float, val w: Float, val h: Float, val select: () -> Unit) {
        /**
         * The rectangle is half-open, so a point on a shared edge belongs to only one of two
         * adjacent controls.
         */
        fun contains(px: Float, py: Float) = px >= x && px < x + w && py >= y && py < y + h
    }

    private val targets = ArrayList<Target>()
    private var down: Target? = null
    /**
     * Set to -1 until the first pointer event.
     */
    private var x = -1f
    private var y = -1f
    /**
     * Tracks the last cursor shape that was set, so setSystemCursor runs only when hover changes.
     */
    private var hand = false

    /** Every control is rebuilt from zero each layout pass, so this must run at
     *  the top of any code that calls [add]. */
    fun beginFrame() = targets.clear()

    /**
     * Unlike beginFrame, this also drops a pending press, so a later release selects nothing.
     */
    fun clear() {
        targets.clear()
        down = null
    }

    /** Registers a clickable area in design-resolution coordinates and returns
     *  whether the pointer is currently hovering it. */
    fun add(left: Float, bottom: Float, width: Float, height: Float, select: () -> Unit): Boolean {
        val target = Target(left, bottom, width, height, select)
        targets.add(target)
        return target.contains(x, y)
    }

    fun endFrame() {
        val hover = targets.any { it.contains(x, y) }
        if (hover != hand) {
            Gdx.graphics.setSystemCursor(if (hover) Cursor.SystemCursor.Hand else Cursor.SystemCursor.Arrow)
            hand = hover
        }
    }

    override fun mouseMoved(screenX: Int, screenY: Int): Boolean {
        // E.g. in a 1920x1080 window, pixel (960, 270) maps to (640, 540); y is flipped because
        // screen y grows downward.
        x = screenX * UI_W / Gdx.graphics.width
        y = UI_H - screenY * UI_H / Gdx.graphics.height
        return false
    }

    override fun touchDragged(screenX: Int, screenY: Int, pointer: Int): Boolean = mouseMoved(screenX, screenY)

    override fun touchDown(screenX: Int, screenY: Int, pointer: Int, button: Int): Boolean {
        // Only the primary button on the first pointer counts.
        if (button != 0 || pointer != 0) return false
        mouseMoved(screenX, screenY)
        // The newest control sits on top.
        down = targets.lastOrNull { it.contains(x, y) }
        return down != null
    }

    override fun touchUp(screenX: Int, screenY: Int, pointer: Int, button: Int): Boolean {
        if (button != 0 || pointer != 0) return false
        mouseMoved(screenX, screenY)
        val start = down ?: return false
        down = null
        // A press only selects if it ends on the control it started on, so the
        // player can cancel by dragging off like on a phone.
        if (!start.contains(x, y)) return false
        // Targets are cleared before select runs, so no stale control can take a press until the
        // next frame rebuilds them.
        clear()
        start.select()
        return true
    }
}
