/*
 * The shared palette, built from hex RGB or RGBA strings. These instances are shared, so callers
 * copy them into their own Color (as Hud does with set) rather than changing them.
 */
package game

import com.badlogic.gdx.graphics.Color

object Ink {
    val white: Color = Color.WHITE
    val black: Color = Color.valueOf("090f17")
    val soft: Color = Color.valueOf("bac7d4")
    val yellow: Color = Color.valueOf("ffdb32")
    val hot: Color = Color.valueOf("ff6534")
    val green: Color = Color.valueOf("67f5bd")
    val panel: Color = Color.valueOf("08111def")
    val shade: Color = Color.valueOf("08101bd5")
    val line: Color = Color.valueOf("e4efff44")
    val clear: Color = Color.valueOf("03081200")
}
