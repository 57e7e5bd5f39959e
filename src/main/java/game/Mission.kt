/*
 * Defines a race goal: measure reads one number from a Race, done compares it with goal, failed
 * checks for a crash or an exceeded time limit, and status formats the progress.
 */
package game

import kotlin.math.max

class Mission(
    val icon: String,
    val label: String,
    val seconds: Float?,
    val goal: Float,
    val unit: String,
    val measure: (Race) -> Float,
) {
    fun done(race: Race) = measure(race) >= goal
    fun failed(race: Race) = race.crashed || (seconds != null && race.time > seconds)
    fun status(race: Race): String {
        // Progress is capped at the goal and truncated, so 1234.7 m against a 1000 m goal shows
        // 1000.
        val progress = measure(race).coerceAtMost(goal).toInt()
        val base = "$progress / ${goal.toInt()} $unit"
        return if (seconds == null) base
        else "$base   ${max(0f, seconds - race.time).toInt()}s left"
    }
}
