/*
 * Lists the missions in order; each entry's position is the index MissionsView passes to
 * profile.missionDone and Mode.Job, so reordering changes which mission an index refers to. A null
 * seconds means the mission is untimed; otherwise it fails once race time passes that limit. Hold
 * 160 km/h is untimed and measures bestCleanSeconds against a goal of 20.
 */
package game

val MISSIONS = listOf(
    Mission("route", "Drive 1 km", null, 1_000f, "m") { it.travelled },
    Mission("car-front", "Pass 15 cars", null, 15f, "cars") { it.overtakes.toFloat() },
    Mission("zap", "3 near misses", null, 3f, "near misses") { it.nearMisses.toFloat() },
    Mission("gauge", "Reach 180 km/h", null, 180f, "km/h") { it.fastestSpeed },
    Mission("route", "Drive 2 km in 55 seconds", 55f, 2_000f, "m") { it.travelled },
    Mission("zap", "10 near misses", null, 10f, "near misses") { it.nearMisses.toFloat() },
    Mission("gauge", "Hold 160 km/h for 20 seconds", null, 20f, "seconds") { it.bestCleanSeconds },
    Mission("car-front", "Pass 60 cars", null, 60f, "cars") { it.overtakes.toFloat() },
    Mission("route", "Drive 4 km in 95 seconds", 95f, 4_000f, "m") { it.travelled },
    Mission("gauge", "Reach 230 km/h", null, 230f, "km/h") { it.fastestSpeed },
    Mission("zap", "8 near misses in 45 seconds", 45f, 8f, "near misses") { it.nearMisses.toFloat() },
    Mission("route", "Drive 8 km", null, 8_000f, "m") { it.travelled },
)
