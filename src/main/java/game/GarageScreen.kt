/*
 * Two shared colours, parsed from hex, for garage tiles and the active one.
 */
package game

import com.badlogic.gdx.graphics.Color

internal val TILE = Color.valueOf("202d3e")
internal val ACTIVE = Color.valueOf("36465a")
