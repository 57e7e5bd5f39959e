/*
 * Holds a car's four performance figures as an immutable value that adds field by field.
 */
package game

/** A car's performance numbers; stock values, parts and upgrades add up with [plus]. */
data class Performance(
    val topSpeed: Float,
    val acceleration: Float,
    val handling: Float,
    val braking: Float,
) {
    operator fun plus(o: Performance) = Performance(
        topSpeed + o.topSpeed,
        acceleration + o.acceleration,
        handling + o.handling,
        braking + o.braking,
    )
}
