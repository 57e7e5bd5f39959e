/*
 * Keeps a copy of the race state from one tick back and blends it toward the current state by
 * fraction, so drawing between 1/120 s ticks looks smooth. Race calls capture before the final
 * tick of each update, then sets fraction from the leftover time.
 */
package game

class RaceFrame(
    private val race: Race,
) {
    private var lastDistance = race.distance
    private var lastX = race.x
    private var lastSteer = race.steer
    private var lastSpeed = race.speed
    private var lastBoost = race.boostEffect
    private var lastTime = race.time
    var fraction = 1f

    fun capture() {
        lastDistance = race.distance
        lastX = race.x
        lastSteer = race.steer
        lastSpeed = race.speed
        lastBoost = race.boostEffect
        lastTime = race.time
        race.traffic.forEach { it.lastZ = it.z }
    }

    /**
     * Fraction 0 gives the stored value and 1 gives the live one; with last 10, current 12 and
     * fraction 0.25 the result is 10.5.
     */
    private fun mix(a: Float, b: Float) = a + (b - a) * fraction
    val distance get() = mix(lastDistance, race.distance)
    val x get() = mix(lastX, race.x)
    val steer get() = mix(lastSteer, race.steer)
    val speed get() = mix(lastSpeed, race.speed)
    val boostEffect get() = mix(lastBoost, race.boostEffect)
    val time get() = mix(lastTime, race.time)
    val traffic get() = race.traffic
    fun z(car: TrafficCar) = mix(car.lastZ, car.z)
    /**
     * These values are passed through without blending.
     */
    val sinceCrash get() = race.sinceCrash
    val boosting get() = race.boosting
    val braking get() = race.braking
}
