/*
 * Simulates one driver's run along a three-lane road filled with generated traffic. update turns a
 * variable frame time into fixed 1/120 s ticks, and each tick runs step. step handles crash
 * recovery, calls drive for boost, speed and steering, moves forward, tops up traffic through
 * fillRoad, then checks every car for drafting, collision and passing. pass and crash update the
 * scoring counters, and the shared RaceFrame is captured before the last tick of each batch so
 * rendering can blend between ticks.
 */
package game

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sign
import kotlin.random.Random

/**
 * distance begins at start and travelled counts from there, and fillRoad offsets every spawned
 * car's z by start, so only the distance driven matters.
 */
class Race(
    private val performance: Performance,
    private val width: Float,
    private val length: Float,
    seed: Int,
    private val respawns: Boolean,
    startX: Float = laneX(1),
    private val offRoad: Boolean = false,
    private val start: Float = 0f,
) {
    var distance = start
        private set
    var x = startX
        private set
    var steer = 0f
        private set
    var speed = 18f
        private set
    var time = 0f
        private set
    var boost = 0.55f
        private set
    val traffic = ArrayList<TrafficCar>()
    var fastestSpeed = 0f
        private set
    var crashes = 0
        private set
    var nearMisses = 0
        private set
    var overtakes = 0
        private set
    var combo = 0
        private set
    var bestCombo = 0
        private set
    var boostEffect = 0f
        private set
    var crashed = false
        private set
    var sinceCrash = 99f
        private set
    var boosting = false
        private set
    var braking = false
        private set
    var drafting = false
        private set
    private val random = Random(seed)
    private var wave = 62f
    private var openLane = 1
    var sincePass = 99f
        private set
    private var remainder = 0f
    private var clean = 0f

    /** Whether the most recent pass was a near miss. */
    var lastPassClose = false
        private set
    private var hold = 0f
    private var target = startX
    private var lastDirection = 0
    private var exhausted = false
    /**
     * x is kept between left and right, which pull the road edges in by half the car's width plus
     * a small margin.
     */
    private val left = ROAD_LEFT + width / 2f + 0.15f
    private val right = MEDIAN - width / 2f - 0.4f
    /** Longest stretch driven at 160 km/h or more without braking. */
    var bestCleanSeconds = 0f
        private set
    internal val frame = RaceFrame(this)

    val travelled get() = distance - start
    val kmh get() = speed * 3.6f

    init { fillRoad() }

    fun update(dt: Float, controls: Controls) {
        val keyboardDirection = if (controls.digital) controls.steer.sign.toInt() else 0
        if (lastDirection != keyboardDirection) {
            // A key held past 0.36 s sends the target to a road edge in drive, so when it is
            // released the target snaps to the nearest lane centre; x = 2.1 gives 0.6, rounded to
            // 1, so the target becomes 3.5.
            if (hold > 0.36f) target = (x / LANE_WIDTH).roundToInt().coerceIn(-1, 1) * LANE_WIDTH
            hold = 0f
            if (keyboardDirection != 0) {
                // Pressing the opposite key while one is still held counts lanes from the current
                // x. Otherwise each tap counts from the previous target, and the result is clamped
                // to the three lanes.
                val anchor = if (lastDirection == -keyboardDirection) x else target
                target = ((anchor / LANE_WIDTH).roundToInt() + keyboardDirection).coerceIn(-1, 1) * LANE_WIDTH
            }
            lastDirection = keyboardDirection
        }

        // Simulate in fixed steps of 1/120 s and keep the leftover for interpolation.
        remainder += dt.coerceIn(0f, 0.25f)
        // The small epsilon lets a remainder that float error leaves just short of one tick still
        // run that tick. A dt of 0.25 s gives 30 ticks.
        while (remainder + 0.000_0001f >= TICK) {
            remainder -= TICK
            // Capture happens only before the final tick of a batch, so the frame blends from one
            // tick back toward the newest state.
            if (remainder + 0.000_0001f < TICK) frame.capture()
            step(controls)
        }
        frame.fraction = (remainder / TICK).coerceIn(0f, 1f)
    }

    private fun step(input: Controls) {
        sinceCrash += TICK
        time += TICK

        if (crashed) {
            // The car slows by 52 m/s² after a crash. Without respawns the step ends here every
            // tick, so the car and the traffic stay where they are.
            speed = max(0f, speed - 0.43333337f)
            if (!respawns) return
            if (sinceCrash < RESPAWN_SECONDS) {
                traffic.forEach { it.advance(time) }
                return
            }
            crashed = false
            speed = 16f
            // Cars within 48 m either way are removed so the restarted car is not hit again at
            // once.
            traffic.removeAll { abs(it.z - distance) < 48f }
        }

        sincePass += TICK
        // The combo lapses after 3.5 s without an overtake.
        if (sincePass > 3.5f) combo = 0
        drive(input)
        distance += speed * TICK
        fastestSpeed = max(fastestSpeed, kmh)
        clean = if (kmh >= 160f && !braking) clean + TICK else 0f
        bestCleanSeconds = max(bestCleanSeconds, clean)
        fillRoad()
        drafting = false

        for (car in traffic) {
            car.advance(time)
            val dz = car.z - distance
            val hitLength = (car.kind.length + length) * 0.5f
            val dx = abs(x - car.x)
            // Drafting needs a bumper gap of 2 to 29 m ahead, less than 1.2 m of sideways offset,
            // and no braking or boosting.
            if ((dz - hitLength) in 2f..29f && dx < 1.2f && !braking && !boosting) drafting = true
            // The cars overlap lengthwise, with 0.14 m of slack. A sideways overlap of more than
            // 0.14 m ends the tick in a crash, and otherwise the smallest gap is kept for pass to
            // judge a near miss.
            if (abs(dz) < hitLength - 0.14f) {
                val hitWidth = (car.kind.width + width) * 0.5f
                val gap = dx - hitWidth
                if (gap < -0.14f) return crash()
                car.clearance = min(car.clearance, gap)
            }
            if (!car.passed && dz < -hitLength) pass(car)
        }
        // Only leading entries are checked, so a car stays in the list until every car ahead of it
        // in the list has been removed.
        while (traffic.isNotEmpty() && traffic.first().z < distance - DESPAWN_BEHIND) traffic.removeAt(0)
    }

    private fun drive(input: Controls) {
        braking = input.brake
        // Once the meter runs dry, boosting stays off until the boost input is released, so
        // holding it cannot flicker the boost on as it refills.
        if (!input.boost) exhausted = false
        boosting = input.boost && !braking && !exhausted && boost > 0f
        val boostRate = if (boosting) -0.32f else if (drafting) 0.19f else 0.018f
        boost = (boost + boostRate * TICK).coerceIn(0f, 1f)
        if (boost == 0f) exhausted = true
        // boostEffect eases toward 1 while boosting and toward 0 otherwise, at a rate of 6 per
        // second.
        boostEffect += ((if (boosting) 1f else 0f) - boostEffect) * TICK * 6f

        val boostMultiplier = if (boosting) 1.27f else 1f
        val maxSpeed = performance.topSpeed * boostMultiplier
        val acceleration = when {
            braking -> -performance.braking
            speed > maxSpeed -> -6f
            else -> performance.acceleration * (if (boosting) 2.5f else 1.55f) * (1f - speed * 0.88f / maxSpeed)
        }
        speed = (speed + acceleration * TICK).coerceAtLeast(9f)

        // Grip rises from 0.85 at rest to 1.17 at 32 m/s and above, then is scaled by handling.
        val curveGrip = (0.85f + min(1f, speed / 32f) * 0.32f) * performance.handling
        val analog = !input.digital && input.steer != 0f
        if (input.digital && lastDirection != 0) {
            hold += TICK
            if (hold > 0.36f) target = if (lastDirection < 0) left else right
        }
        // Key steering is proportional to the distance to target. With target 3.5, x 3.0 and grip
        // 1, the raw value is 4, which is clamped to 1.
        val requestedSteer = if (analog) input.steer else ((target - x) * 8f / curveGrip).coerceIn(-1f, 1f)
        steer += (requestedSteer - steer) * TICK * 16f
        x = (x + steer * curveGrip * TICK).coerceIn(left, right)
        // Analog input keeps target on x, so switching to keys starts from where the car is.
        if (analog) target = x

        // Beyond -4.9 or 4.6 the car loses 16 m/s² while above 22 m/s, unless offRoad is set.
        if (!offRoad && (x < -4.9f || x > 4.6f) && speed > 22f) speed -= 0.13333334f
    }

    private fun fillRoad() {
        // Rows are spawned until they reach 380 m past this point, which trails travelled by 16 m
        // for every second of time.
        val visibleStart = travelled - time * FLOW
        while (wave < visibleStart + SPAWN_AHEAD) {
            // density ramps from 0 to 1 over 4200 m, raising the crowded chance from 0.24 to 0.73
            // and shrinking row spacing from 57–74 m to 43–60 m.
            val density = (wave / 4200f).coerceIn(0f, 1f)
            // openLane wanders by at most one lane per row and is always left empty. Quiet rows
            // fill only secondGap, while crowded rows fill every other lane.
            openLane = (openLane + random.nextInt(-1, 2)).coerceIn(0, LANES - 1)
            val crowded = random.nextFloat() < 0.24f + density * 0.49f
            val secondGap = (openLane + random.nextInt(1, LANES)) % LANES
            for (lane in 0 until LANES) {
                if (lane == openLane) continue
                if (!crowded && lane != secondGap) continue
                val z = start + wave + random.nextFloat() * 6f
                val car = TrafficCar(TrafficKind.pick(random, lane), lane, z, FLOW, random.nextInt(1_000), z)
                car.advance(time)
                // lastZ matches the advanced z so the first blended frame does not start from the
                // spawn position.
                car.lastZ = car.z
                traffic += car
            }
            wave += 57f - 14f * density + random.nextFloat() * 17f
        }
    }

    private fun pass(car: TrafficCar) {
        car.passed = true
        overtakes += 1
        combo = minOf(5, combo + 1)
        bestCombo = max(bestCombo, combo)
        sincePass = 0f
        // A tight margin while passing quickly counts as a near miss.
        lastPassClose = car.clearance < NEAR_MISS_GAP && speed > NEAR_MISS_SPEED
        if (lastPassClose) {
            nearMisses += 1
            // A near miss adds 0.18 to the boost meter, capped at 1. The combo itself never goes
            // above 5.
            boost = min(1f, boost + 0.18f)
        }
    }

    private fun crash() {
        crashed = true
        crashes += 1
        sinceCrash = 0f
        clean = 0f
        combo = 0
        boosting = false
        drafting = false
    }
}

/*
 * Holds shared road constants, lane-centre helpers and a simple autopilot that steers toward the
 * lane with the most room ahead.
 */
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
        dz.coerceAtMost(200f) - abs(laneX(lane) - race.x) * 6f
    }
    // Steering reaches full lock once the car is 1.5 m from the chosen lane's centre.
    return Controls(((laneX(goal) - race.x) / 1.5f).coerceIn(-1f, 1f))
}
