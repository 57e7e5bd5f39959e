/*
 * Checks Race's fixed-step simulation through its public state after chosen update calls, then
 * checks Mission status against a Race and EngineRevs gear and volume. Most tests build a fresh
 * race and advance it with drive, which empties the road on every step. Others put a TrafficCar a
 * set distance ahead and tick the race directly.
 */
package game

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules a run rests on: Race's ticks, steering, boost, drafting, crashes and passes; Mission; EngineRevs. */
class RaceRulesTest {
    /**
     * One simulation tick is 1/120 s, so a 0.05 s frame is exactly six of them.
     */
    private val tick = 0.008333334f
    private fun race(respawns: Boolean = true) = Race(Performance(50f, 7.5f, 7.5f, 23f), 1.9f, 4.5f, 7, respawns)
    private val none = Controls(digital = true)

    /** Drives for [seconds] on an empty road. */
    private fun Race.drive(seconds: Float, controls: Controls = none) {
        // Truncates seconds to whole 1/60 s steps, so 0.1 s is six updates. Clearing traffic
        // before each update, and once after, keeps any car already put from affecting the drive.
        repeat((seconds * 60).toInt()) { traffic.clear(); update(1 / 60f, controls) }
        traffic.clear()
    }
    /**
     * Places a car in the given lane, ahead metres past the player's distance. An ahead of 0 puts
     * it on the player, which the crash tests rely on.
     */
    private fun Race.put(lane: Int, ahead: Float) =
        TrafficCar(TrafficKind.E46, lane, distance + ahead, 0f, 0).also { traffic += it }

    @Test fun timeRunsInFixedTicksAndLongFramesAreCut() {
        val r = race()
        r.update(0.05f, none)
        assertEquals(6 * tick, r.time, 1e-5f)
        r.update(0.004f, none)
        // The 0.004 s left over is 0.48 of a 1/120 s tick, kept as the frame's fraction rather
        // than run.
        assertEquals(0.48f, r.frame.fraction, 0.01f)
        r.update(3f, none) // at most 0.25 s
        assertEquals(0.054f + 0.25f, r.time, 0.01f)
    }

    @Test fun tapsChangeOneLaneAndAHeldKeyRunsToTheEdgeThenSnapsToALane() {
        val r = race()
        r.drive(0.1f, Controls(1f, digital = true)); r.drive(2f)
        assertEquals(laneX(2), r.x, 0.05f)
        r.drive(0.1f, Controls(1f, digital = true)); r.drive(2f)
        assertEquals(laneX(2), r.x, 0.05f) // no lane beyond the right one
        r.drive(0.1f, Controls(-1f, digital = true)); r.drive(0.05f); r.drive(0.1f, Controls(-1f, digital = true)); r.drive(2f)
        assertEquals(laneX(0), r.x, 0.05f)
        r.drive(1.2f, Controls(1f, digital = true))
        assertTrue(r.x > laneX(2)) // held past 0.36 s: heading for the edge
        r.drive(2f)
        assertEquals(laneX(2), r.x, 0.05f)
        r.drive(0.5f, Controls(-0.4f)) // an analog stick steers directly
        assertTrue(r.x < laneX(2) - 0.3f)
    }

    @Test fun boostDrainsThenStaysOffUntilReleased() {
        val r = race()
        r.drive(0.5f, Controls(boost = true, digital = true))
        assertTrue(r.boosting && r.boost < 0.55f)
        r.drive(2f, Controls(boost = true, digital = true))
        assertFalse(r.boosting)
        r.drive(1f, Controls(boost = true, digital = true))
        assertFalse(r.boosting) // refilled a little, but still held
        // A 0.1 s release re-arms boost, and braking cancels it even while boost is held.
        r.drive(0.1f); r.drive(0.1f, Controls(boost = true, digital = true))
        assertTrue(r.boosting)
        r.drive(0.1f, Controls(brake = true, boost = true, digital = true))
        assertFalse(r.boosting)
    }

    @Test fun draftingBehindACarRefillsTheMeter() {
        val r = race()
        r.drive(1f)
        val before = r.boost
        // A car 12 m ahead in lane 1 starts drafting on the very next tick.
        r.put(1, 12f); r.update(tick, none)
        assertTrue(r.drafting)
        repeat(30) { r.update(tick, none) }
        // The refill is 0.19 per second over 31 ticks (the first plus 30), about 0.049 of meter.
        assertEquals(before + 0.19f * 31 * tick, r.boost, 0.01f)
    }

    @Test fun crashStopsTheRunAndRespawnsOnlyWhenAllowed() {
        val r = race()
        r.put(1, 0f); r.update(tick, none)
        assertTrue(r.crashed); assertEquals(1, r.crashes)
        // 1.75 s after the crash the run is still stopped; two more quarter-seconds, 2.25 s in
        // all, bring the respawn.
        repeat(7) { r.update(0.25f, none) }
        assertTrue(r.crashed)
        r.put(1, 30f)
        repeat(2) { r.update(0.25f, none) }
        assertFalse(r.crashed)
        // Respawning also clears traffic within 40 m, including the car put 30 m ahead.
        assertTrue(r.traffic.none { kotlin.math.abs(it.z - r.distance) < 40f })
        val stuck = race(respawns = false)
        stuck.put(1, 0f); stuck.update(tick, none)
        val at = stuck.distance
        stuck.update(0.25f, none); repeat(20) { stuck.update(0.25f, none) }
        // Without respawns the crash is final: speed stays 0 and distance does not move through
        // 5.25 s of updates.
        assertTrue(stuck.crashed && stuck.speed == 0f && stuck.distance == at)
    }

    @Test fun passesCountNearMissesFeedBoostAndCombosLapse() {
        val r = Race(Performance(50f, 7.5f, 7.5f, 23f), 1.9f, 4.5f, 7, true, startX = 1.5f)
        r.drive(6f)
        assertTrue(r.speed > 28f)
        r.put(2, 8f) // 0.15 m clear beside
        r.put(0, 14f) // far across
        val boost = r.boost
        repeat(120) { r.update(tick, none) }
        // Both cars count as overtakes, only the one beside is a near miss, and both passes join
        // one combo of 2.
        assertEquals(listOf(2, 1, 2), listOf(r.overtakes, r.nearMisses, r.combo))
        assertEquals(boost + 0.18f + 0.018f, r.boost, 0.01f)
        assertFalse(r.lastPassClose)
        r.drive(4f)
        // Four seconds without a pass lapse the combo to 0, while bestCombo keeps 2.
        assertEquals(0, r.combo); assertEquals(2, r.bestCombo)
    }

    @Test fun missionsAreDoneFailedAndTellProgress() {
        val r = race()
        val drive = Mission("route", "Drive 100 m in 5 seconds", 5f, 100f, "m") { it.travelled }
        assertEquals("0 / 100 m   5s left", drive.status(r))
        r.drive(4f)
        assertTrue(drive.done(r)); assertFalse(drive.failed(r))
        assertTrue(drive.status(r).startsWith("100 / 100 m   "))
        r.drive(2f)
        assertTrue(drive.failed(r))
        val pass = MISSIONS[1]
        assertEquals("0 / 15 cars", pass.status(r))
        r.put(1, 0f); r.update(tick, none)
        // MISSIONS[1] counts cars against 15 and fails on a crash.
        assertTrue(pass.failed(r))
    }

    @Test fun engineRevsShiftUpAtAThresholdAndDownOnlyWellBelowIt() {
        val tune = EngineTune(900f, 6000f, 0.3f, 0.6f, 1.1f)
        fun settle(revs: EngineRevs, speed: Float) = repeat(120) { revs.update(1 / 60f, speed, false, false) }
        // In gear g the rpm runs from idle to redline as the speed ratio goes up to gears[g].
        fun rpm(ratio: Float, top: Float) = 900f + 5100f * ratio / top
        val revs = EngineRevs(tune, 50f)
        // The ratio is speed over the 50 passed to EngineRevs, so 14 gives 0.28; 120 frames let
        // the gear settle.
        settle(revs, 14f) // ratio 0.28: first gear
        assertEquals(rpm(0.28f, 0.3f), revs.rpm, 30f)
        settle(revs, 15.5f) // 0.31: second
        assertEquals(rpm(0.31f, 0.6f), revs.rpm, 30f)
        settle(revs, 14f) // 0.28 is above 86% of 0.3: still second
        assertEquals(rpm(0.28f, 0.6f), revs.rpm, 30f)
        // 0.24 is under 0.258, which is 86% of first gear's 0.3, so it downshifts.
        settle(revs, 12f) // 0.24: back to first
        assertEquals(rpm(0.24f, 0.3f), revs.rpm, 30f)
        assertEquals(revs.rpm / 4800f, revs.highPitch, 1e-4f)
        // An equal-power crossfade: the two layers together keep the gear's volume.
        assertEquals(0.145f + 0.1f * 0.8f, kotlin.math.hypot(revs.lowVolume, revs.highVolume), 1e-3f)
    }
}
