package game

/** How a run is scored and ended. */
sealed interface Mode {
  /** A run that goes on until it ends. */
  data object Endless : Mode
  /** Two players racing each other. */
  data object Duel : Mode

  /** A job, picked by its [index]. */
  data class Job(val index: Int) : Mode
}
