/*
 * Records how a run ended and whether it counts as a win.
 */
package game

/** How a run ended, and whether it was won. */
class Outcome(val title: String, val won: Boolean) {
  companion object {
    val CRASHED = Outcome("Crashed", false)
  }
}
