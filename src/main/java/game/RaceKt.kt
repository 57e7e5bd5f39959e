/*
 * Holds shared road constants, lane-centre helpers and a simple autopilot that steers toward the
 * lane with the most room ahead.
 */
@file:JvmName("RaceKt")

package game

const val LANES = 3
const val LANE_WIDTH = 3.5f
private const val FLOW = 16f
const val ROAD_LEFT = -6.75f
const val MEDIAN = 6.15f
const val ONCOMING_RIGHT = 19.05f
private const val SPAWN_AHEAD = 380f
private const val DESPAWN_BEHIND = 30f
private const val RESPAWN_SECONDS = 2f
private const val TICK = 0.008333334f
private const val NEAR_MISS_GAP = 1.42f
private const val NEAR_MISS_SPEED = 28f

/**
 * Lanes 0, 1 and 2 give -3.5, 0 and 3.5.
 */
fun laneX(lane: Int) = (lane - 1f) * LANE_WIDTH
fun oncomingX(lane: Int) = 7.05f + (lane + 0.5f) * LANE_WIDTH

fun autopilot(race: Race): Controls {
    val goal = (0 until LANES).maxBy { lane ->
        val dz = race.traffic
            .filter { it.lane == lane && it.z > race.distance - 8f }
            .minOfOrNull { it.z - race.distance } ?: 200f
        // Each lane scores the distance to its nearest car, counting cars up to 8 m behind and
        // capped at 200, minus 6 for every metre the lane lies from the car.
        dz.coerceAtMost(200f) - kotlin.math.abs(laneX(lane) - race.x) * 6f
    }
    // Steering reaches full lock once the car is 1.5 m from the chosen lane's centre.
    return Controls(((laneX(goal) - race.x) / 1.5f).coerceIn(-1f, 1f))
}
