package game

/** The parts fitted to a car. */
data class Mods(
  val wheel: String = "stock",
  val size: String = "standard",
  val tyre: String = "road",
  val ride: String = "stock",
  val wide: Boolean = false,
)
