/*
 * Keeps the shape of the road ahead of one position on the road. `update` takes that distance and
 * the looping per-node curvature arrays and integrates them into knots. `bind` then sends the
 * phase and knots to the shader, and `lateral` and `height` sample the same knots on the CPU.
 * `update` must run before either of these, and `setZero` gives a straight, flat road.
 */
package game

import com.badlogic.gdx.graphics.glutils.ShaderProgram
import kotlin.math.floor

/**
 * The bend of the road ahead. The curvature arrays are integrated into [KNOTS] knots,
 * each holding the lateral and vertical offset and slope, which are uploaded to the
 * road shader and read back here with the same cubic interpolation.
 */
class RoadBend {
    /**
     * Each knot uses four floats: lateral offset, vertical offset, lateral slope and vertical
     * slope. The `axis` value selects 0 or 1, and slopes sit 2 further on.
     */
    private val knots = FloatArray(4 * KNOTS)
    private var phase = 0f

    fun setZero() {
        knots.fill(0f)
        phase = 0f
    }

    fun bind(shader: ShaderProgram) {
        shader.setUniformf("u_phase", phase)
        shader.setUniform4fv("u_road[0]", knots, 0, knots.size)
    }

    /**
     * Re-derive the knots for the road starting [distance] down it; the curvature
     * arrays are read as repeating.
     */
    internal fun update(
        distance: Float,
        horizontal: FloatArray,
        vertical: FloatArray,
    ) {
        // The node just passed and the fraction of the way to the next one.
        val node = floor(distance / INTERVAL).toInt()
        // For example, a distance of 1010 gives node 25 and phase 0.25. `mod` keeps the index
        // non-negative even for negative distances.
        phase = (distance - node * INTERVAL) / INTERVAL

        integrate(horizontal, node.mod(horizontal.size), 0)
        integrate(vertical, node.mod(vertical.size), 1)
    }

    /**
     * Integrate one axis's curvature twice, starting from the current phase, into the
     * offset and slope stored at every knot.
     */
    private fun integrate(
        curvature: FloatArray,
        node: Int,
        axis: Int,
    ) {
        // Curvature is taken as linear between nodes. The starting values are the offset and slope
        // at the node just passed, measured from the current position, where both are zero. Units
        // are per interval, so one knot step counts as 1.
        var current = curvature[node]
        val delta = curvature[(node + 1) % curvature.size] - current

        var drift = phase * phase * (current / 2f + phase * delta / 3f)
        var slope = -phase * (phase * delta / 2f + current)
        for (i in 0 until KNOTS) {
            knots[4 * i + axis] = drift
            knots[4 * i + 2 + axis] = slope
            val next = curvature[(node + i + 1) % curvature.size]
            // The drift update uses the old slope, so it must come before the slope update. Here
            // (2a+b)/6 is the double integral of a linear curvature over one step, and (a+b)/2 is
            // its single integral.
            drift += (current * 2f + next) / 6f + slope
            slope += (current + next) / 2f
            current = next
        }
    }

    /** The road's sideways offset [ahead] metres on. */
    fun lateral(ahead: Float): Float = offset(ahead, 0)

    /** The road's height [ahead] metres on. */
    fun height(ahead: Float): Float = offset(ahead, 1)

    /**
     * The offset on one axis [ahead] metres down the road, interpolated between the
     * surrounding knots with their slopes.
     */
    private fun offset(
        ahead: Float,
        axis: Int,
    ): Float {
        // `t` counts knots from knot 0, which lies at the node just passed. Negative `ahead`
        // counts as 0, and `t` is clamped to the last knot. For example, phase 0.25 and 100 metres
        // ahead give t = 2.75, so kp = 2 and f = 0.75.
        val t = (phase + ahead.coerceAtLeast(0f) / INTERVAL).coerceAtMost(KNOTS - 1f)
        // Capping at KNOTS - 2 keeps knot kp + 1 in range; at t = 26, kp becomes 25 and f becomes
        // 1, which returns the last knot.
        val kp = t.toInt().coerceAtMost(KNOTS - 2)
        val f = t - kp

        val drift = knots[4 * kp + axis]
        val next = knots[4 * kp + 4 + axis]
        val slope = knots[4 * kp + 2 + axis]
        val nextSlope = knots[4 * kp + 6 + axis]

        val chord = next - drift
        // This is a cubic Hermite curve in Horner form: f = 0 gives `drift` and f = 1 gives
        // `next`. The slopes enter unscaled because they are already per interval.
        return drift + f * (slope + f * (3f * chord - 2f * slope - nextSlope + f * (nextSlope + slope - 2f * chord)))
    }

    companion object {
        /** Number of knots uploaded to the shader. */
        const val KNOTS = 27

        /** Metres between knots. */
        const val INTERVAL = 40f

    }
}
