/*
 * Player input: a steering amount plus brake, boost and digital flags.
 */
package game

data class Controls(
    val steer: Float = 0f,
    val brake: Boolean = false,
    val boost: Boolean = false,
    val digital: Boolean = false,
)
