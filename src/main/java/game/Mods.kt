package game

import com.badlogic.gdx.graphics.Color

/** The parts fitted to a car. */
data class Mods(
  val wheel: String = "stock",
  val size: String = "standard",
  val tyre: String = "road",
  val ride: String = "stock",
  val wide: Boolean = false,
)

/** The empty choice. */
internal val none = Option("none", "None")

/** A change in performance; every stat left out stays unchanged. */
internal fun gain(top: Float = 0f, push: Float = 0f, grip: Float = 0f, brake: Float = 0f) =
  Performance(top, push, grip, brake)

/** Colour options from label and hex pairs, each id the lowercased label. */
internal fun colours(vararg named: Pair<String, String>): List<Option> =
  named.map { (label, hex) -> Option(label.lowercase(), label, Color.valueOf(hex)) }
