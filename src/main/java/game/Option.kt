package game

import com.badlogic.gdx.graphics.Color

/** One choice in a part of the menu: its [id], the [label] it shows, an
 *  optional [color], the [gain] it gives on track and the [kits] it brings. */
class Option(val id: String, val label: String,
             val color: Color? = null, val gain: Performance = gain(),
             val kits: List<String> = emptyList())
