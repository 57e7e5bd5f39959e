/*
 * Runs one race screen. Each frame it holds play through the countdown, then advances every
 * driver's Race with that player's controls and plays sounds for new events. It then voices the
 * engine for the first driver, draws one full screen or two stacked halves, and chooses the next
 * view. Drivers are built once, at construction, and the counters in before let react tell new
 * events from old ones. Both exits to another view pass through leave, which stops the engine
 * sound.
 */
package game

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.utils.ScreenUtils
import kotlin.math.abs
import kotlin.math.min
import kotlin.random.Random

/** A live race view: one screen, or two stacked halves for a duel. */
class RaceView(val app: App, val mode: Mode, retry: Race? = null) : View {
    private val vehicle = carSpec(app.profile.car)
    private val performance = app.profile.performance()
    private val revs = EngineRevs(vehicle.engine, performance.topSpeed)

    // The countdown holds play until the start.
    private var wait = 3f

    val drivers = buildDrivers(retry)
    private val hud = Hud(app)
    /**
     * For each driver, the crash count and near-miss count seen on the previous frame, in that
     * order.
     */
    private val before = drivers.map { intArrayOf(0, 0) }

    override fun frame(dt: Float): View {
        // A long frame advances play by at most 0.2 seconds, so a stall cannot jump the race
        // forward.
        val dt = min(dt, 0.2f)

        // counting is read before wait drops, so the frame on which wait crosses zero still holds
        // play: with wait at 0.1 and dt at 0.2, driving begins on the next frame.
        val counting = wait > 0f
        wait -= dt
        if (!counting) {
            for ((i, driver) in drivers.withIndex()) {
                // Controls are looked up by driver index and by how many drivers share the pads.
                driver.race.update(dt, app.pads.controls(i, drivers.size))
                react(i, driver.race)
            }
        }

        // The engine voices the first driver and rests through the countdown and after a crash.
        val first = drivers[0].race
        // A speed of zero during the countdown or after a crash lets the revs fall to rest.
        revs.update(dt, if (counting || first.crashed) 0f else first.speed, first.braking, first.boosting)
        app.sounds.engine(vehicle.id, revs, first.boosting)

        draw()
        // On the web, a pause button is drawn as a touch target.
        if (app.ui.web) {
            val ui = app.ui
            ui.begin()
            ui.band(610f, 642f, 50f, 44f, Ink.shade)
            ui.rect(631f, 654f, 6f, 20f, Ink.white)
            ui.rect(643f, 654f, 6f, 20f, Ink.white)
            // The target reports a BACK tap through pads, the same key that is checked just below
            // for pausing.
            ui.target(610f, 639f, 60f, 50f) { app.pads.tap(Key.BACK) }
            ui.end()
        }
        if (app.pads.hit(Key.BACK)) return leave(PauseView(app, this))

        val outcome = outcome() ?: return this
        return leave(ResultView(app, mode, drivers, outcome))
    }

    /** The engine stops when the view is left. */
    private fun leave(next: View): View {
        app.sounds.engineOff()
        return next
    }

    fun draw() {
        ScreenUtils.clear(HAZE.x, HAZE.y, HAZE.z, 1f, true)
        val w = Gdx.graphics.backBufferWidth
        val h = Gdx.graphics.backBufferHeight
        if (drivers.size == 1) {
            app.scene.draw(0, 0, w, h, drivers[0], null)
        } else {
            for ((i, driver) in drivers.withIndex()) {
                // Driver 0 draws at y = h/2 and driver 1 at 0, each h/2 tall, and each is passed
                // the other driver through 1 - i.
                app.scene.draw(0, if (i == 0) h / 2 else 0, w, h / 2, driver, drivers[1 - i])
            }
        }
        hud.draw(mode, drivers, wait)
    }

    /** Plays crash and near-miss sounds for events new since the last frame. */
    private fun react(player: Int, race: Race) {
        val seen = before[player]
        // Only a rise since the last frame plays a sound, and at most one of each kind per frame.
        if (race.crashes > seen[0]) app.sounds.crash()
        if (race.nearMisses > seen[1]) app.sounds.whoosh()
        seen[0] = race.crashes
        seen[1] = race.nearMisses
    }

    /** The outcome this frame ends the race with, or null to keep playing. */
    private fun outcome(): Outcome? {
        val mine = drivers[0].race
        when (mode) {
            // Endless and Job return here, so only Duel reaches the distance check.
            Mode.Endless -> return if (ended(mine)) Outcome.CRASHED else null
            is Mode.Job -> return jobOutcome(MISSIONS[mode.index], mine)
            Mode.Duel -> {}
        }

        val rival = drivers[1].race
        // A positive gap means player 1 is ahead.
        val gap = mine.distance - rival.distance
        // The duel ends once either car has covered the distance.
        if (maxOf(mine.distance, rival.distance) < DUEL_METRES) return null
        return when {
            // With distances of 3000.005 and 3000.0 the gap is 0.005, which is under 0.01, so the
            // race is a dead heat.
            abs(gap) < 0.01f -> Outcome("Dead heat", true)
            else -> Outcome("Player ${if (gap > 0) 1 else 2} wins", true)
        }
    }

    private fun jobOutcome(mission: Mission, race: Race): Outcome? {
        // Completion is checked first, so it counts even on a crash frame. A crash then yields
        // null until the pause ends, and running out of time is checked only while not crashed.
        if (mission.done(race)) return Outcome("Mission complete", true)
        if (race.crashed) return if (ended(race)) Outcome.CRASHED else null
        if (mission.failed(race)) return Outcome("Out of time", false)
        return null
    }

    // Crashing ends the run, but only after a short pause.
    private fun ended(race: Race) = race.crashed && race.sinceCrash > CRASH_PAUSE

    private fun buildDrivers(retry: Race?): List<RoadScene.Driver> {
        val model = app.model(vehicle)
        val road = if (System.getenv("SHOT") != null) 121 else Random.nextInt()
        // A restart keeps the scenery; a fresh run rerolls it. The capture uses a fixed seed.
        if (retry == null) app.scene.billboards.startRace(road)

        val look = app.profile.look()
        // In a duel the second look differs from the first only in paint.
        val looks = if (mode == Mode.Duel) listOf(look, look.copy(paint = rivalPaint(look.paint)))
        else listOf(look)

        return looks.mapIndexed { i, carLook ->
            val shape = model.stance(carLook.mods)
            // A retry resumes where the last run was; a fresh start takes the car's own lane.
            val startX = retry?.x ?: laneX(i + 1)
            val startM = retry?.distance ?: 0f
            val race = Race(performance, shape.width, model.length, road, mode == Mode.Duel,
                startX, shape.offRoad, startM)
            RoadScene.Driver(race, model, carLook)
        }
    }

    /** A rival paint that clearly differs from the player's own. */
    private fun rivalPaint(mine: Color) =
        if (mine.b > mine.r) Color.valueOf("c9361c") else Color.valueOf("1456c8")
}

/** How long a crashed lane plays out before the race ends itself. */
private const val CRASH_PAUSE = 1.6f

/** The distance a duel covers. */
const val DUEL_METRES = 3000f
