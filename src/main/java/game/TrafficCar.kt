/*
 * Holds one traffic vehicle's lane and depth, moving it on each advance either by a fixed
 * increment or as a function of elapsed time.
 */
package game

import kotlin.math.cos
import kotlin.math.sin

/** One traffic vehicle, advanced along its lane. */
class TrafficCar(val kind: TrafficKind, val lane: Int, var z: Float, val cruise: Float, val colour: Int,
	/** Anchor point. A car with an offset sways around its cruising position over time;
	 * one without drifts forward at its cruise speed. */
	private val offset: Float? = null) {
	internal var lastZ = z
	val x = laneX(lane)
	var clearance = Float.MAX_VALUE
	var braking = false                        // brake lights on
	var passed = false

	fun advance(time: Float) {
		if (offset == null) {
			// fixed 1/120 step
			z += cruise * 0.008333334f
			return
		}
		// Colour staggers the phase so cars sway out of step. Brakes show only where the sway
		// pulls the car back fastest.
		val phase = 0.63f * time + colour * 0.12f
		z = offset + time * cruise + sin(phase) * 3.5f
		braking = cos(phase) < -0.92f
	}
}
