/*
 * Turns car speed into engine-sound parameters. Each frame, update picks a gear and eases rpm and
 * volume towards their targets with exponential smoothing that doesn't depend on frame rate. The
 * getters turn rpm into pitches and split volume between a low and a high sound layer.
 */
package game

import kotlin.math.exp
import kotlin.math.sqrt

class EngineRevs(private val tune: EngineTune, private val topSpeed: Float) {
    private var gear = 0
    private var shift = 0f
    var rpm = tune.idle
        private set
    private var volume = .14f

    val lowPitch get() = (rpm / 1_800f).coerceIn(.5f, 2f)
    val highPitch get() = (rpm / 4_800f).coerceIn(.5f, 2f)
    /**
     * Equal-power crossfade: mix runs from 0 to 1 as rpm goes from 2450 to 3500, so the squared
     * volumes always sum to volume squared.
     */
    private val mix get() = ((rpm - 2_450f) / 1_050f).coerceIn(0f, 1f)
    val lowVolume get() = volume * sqrt(1f - mix)
    val highVolume get() = volume * sqrt(mix)

    fun update(dt: Float, speed: Float, braking: Boolean, boosting: Boolean) {
        val ratio = speed / topSpeed
        val before = gear
        // Upshifts happen at a gear's threshold, but downshifts wait until the ratio drops below
        // 86% of the lower threshold, so the gear doesn't flicker at a boundary.
        while (gear < tune.gears.lastIndex && ratio >= tune.gears[gear]) gear++
        while (gear > 0 && ratio < tune.gears[gear - 1] * .86f) gear--
        shift = when {
            gear > before && before > 0 -> .13f
            else -> (shift - dt).coerceAtLeast(0f)
        }

        val inGear = (ratio / tune.gears[gear]).coerceIn(0f, 1f)
        val target = tune.idle + (tune.redline - tune.idle) * inGear
        rpm += (target - rpm) * (1f - exp(-dt * 11f))
        val targetVolume = when {
            shift > 0f -> .11f
            braking -> .12f
            boosting -> .34f
            else -> .145f + inGear * .1f
        }
        volume += (targetVolume - volume) * (1f - exp(-dt * 18f))
    }
}
