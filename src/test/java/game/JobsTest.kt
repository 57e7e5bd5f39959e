/*
 * Drives real views on the GL thread, as a player would. The runs cover the home menu's routes, an
 * endless run from countdown to crash, a duel to its finish, a mission to the next one, garage
 * choices reaching the race car, the pause menu, and the result screen's saving and buttons. The
 * last test reads a profile back after the cached preferences are dropped. app.press sends keys to
 * a view and returns the view that follows, while app.run keeps stepping until its condition
 * holds. ResultView's private fields are read by reflection.
 */
package game

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.Input.Keys
import com.badlogic.gdx.utils.ScreenUtils
import game.Play.BACK
import game.Play.OK
import game.Play.press
import game.Play.run
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import java.util.Locale
import kotlin.math.abs

/** Each menu and race job from the views RacerGame opens, driven by keys as a player drives them. */
class JobsTest {
    /**
     * outcome is private in ResultView, so renaming it breaks these tests only at run time.
     */
    private fun outcome(view: View) =
        ResultView::class.java.getDeclaredField("outcome").apply { isAccessible = true }.get(view) as Outcome
    /**
     * drivers holds one entry per car; index 1 is the duel's second driver.
     */
    private fun race(view: View, i: Int = 0) = (view as RaceView).drivers[i].race

    @Test fun homeMenuOpensEveryScreen() = Desktop.gl {
        val app = Play.app()
        // Each call opens a fresh HomeView, moves with the given keys and confirms with OK. With
        // no keys at all, the first item is Endless.
        fun open(vararg keys: Int) = app.press(HomeView(app), *keys, OK)
        assertEquals(Mode.Endless, (open() as RaceView).mode)
        assertEquals(Mode.Duel, (open(Keys.DOWN) as RaceView).mode) // a desktop second driver has W/A/S/D
        assertTrue(open(Keys.DOWN, Keys.DOWN) is GarageView)
        assertTrue(open(Keys.UP).also { (it as BillboardView).stop() } is BillboardView)
        assertTrue(open(Keys.RIGHT) is MissionsView)
        assertTrue(open(Keys.RIGHT, Keys.LEFT) is RaceView)
        assertEquals(Mode.Duel, (open(Keys.RIGHT, Keys.DOWN, Keys.DOWN) as RaceView).mode) // back on the list where it was
    }

    @Test fun endlessRunCountsDownDrivesAndEndsInTheResult() = Desktop.gl {
        val app = Play.app()
        var view: View = RaceView(app, Mode.Endless)
        // Fourteen frames of 0.2 s, 2.8 s in all, still fall inside the countdown.
        view = app.press(view, idle = 14, dt = 0.2f)
        assertEquals(0f, race(view).travelled, 0f) // the countdown holds play
        view = app.press(view, idle = 2, dt = 0.2f)
        // RIGHT plus ten 0.2 s frames leaves the car within 0.1 of laneX(2).
        view = app.press(view, Keys.RIGHT, idle = 10, dt = 0.2f)
        assertEquals(laneX(2), race(view).x, 0.1f)
        val nitro = race(view).boost
        // The condition never holds, so only the limit of three steps ends this hold of UP.
        view = app.run(view, Keys.UP, limit = 3) { false }
        assertTrue(race(view).boost < nitro)
        val r = race(view)
        // A truck in lane 2, the car's lane, 20 ahead of its distance makes the crash certain. run
        // then steps until a ResultView replaces the race.
        r.traffic += TrafficCar(TrafficKind.TRUCK, 2, r.distance + 20f, 0f, 0)
        view = app.run(view) { it !is RaceView }
        assertEquals(Outcome.CRASHED, outcome(view))
        assertEquals(1, r.crashes)
    }

    @Test fun duelEndsAtItsDistanceWithAWinnerOrADeadHeat() = Desktop.gl {
        val app = Play.app()
        // The duel starts 150 short of DUEL_METRES, so it finishes after a short run.
        val near = Race(app.profile.performance(), 2f, 4.5f, 1, true, start = DUEL_METRES - 150f)
        var view: View = RaceView(app, Mode.Duel, near)
        // Stepping stops once car 1 is more than 1 right of laneX(1), or once the race has ended.
        view = app.run(view, Keys.S, Keys.D) { it !is RaceView || race(it, 1).x > laneX(1) + 1f }
        assertTrue(race(view, 1).x > race(view, 0).x) // W/A/S/D steer the second car
        // With S held to the end, Player 1 finishes first. The same near start with no keys at all
        // ends in a dead heat.
        view = app.run(view, Keys.S) { it !is RaceView }
        assertEquals("Player 1 wins", outcome(view).title)
        assertEquals("Dead heat", outcome(app.run(RaceView(app, Mode.Duel, near)) { it !is RaceView }).title)
        // On ControllerView, OK starts a race and DOWN then OK returns home.
        assertTrue(app.press(ControllerView(app), OK) is RaceView)
        assertTrue(app.press(ControllerView(app), Keys.DOWN, OK) is HomeView)
    }

    @Test fun missionsStartCompleteAndLeadToTheNext() = Desktop.gl {
        val app = Play.app()
        val job = app.press(MissionsView(app), Keys.DOWN, Keys.DOWN, Keys.DOWN, OK) as RaceView
        assertEquals(Mode.Job(3), job.mode) // Reach 180 km/h
        // Clearing the traffic on every step leaves nothing to crash into, so the run ends only
        // when the mission's goal is met.
        val done = app.run(job, Keys.UP) { v -> (v as? RaceView)?.drivers?.get(0)?.race?.traffic?.clear(); v !is RaceView }
        assertEquals("Mission complete", outcome(done).title)
        assertTrue(app.profile.missionDone(3))
        assertEquals(Mode.Job(4), (app.press(done, OK) as RaceView).mode) // "Next mission"
        assertTrue(app.press(MissionsView(app), BACK) is HomeView)
    }

    @Test fun garageChoicesAreSavedAndDriven() = Desktop.gl {
        val app = Play.app()
        var view: View = GarageView(app)
        // The first RIGHT picks CARS[1], and DOWN then RIGHT picks the second paint. Each choice
        // is in the profile at once.
        view = app.press(view, Keys.RIGHT, Keys.DOWN, Keys.RIGHT)
        assertEquals(CARS[1].id, app.profile.car)
        assertEquals(Part.PAINT.options[1], app.profile.chosen(Part.PAINT))
        view = app.press(view, Keys.DOWN, OK, Keys.RIGHT) // parts row: Wheels, then the next rim
        assertEquals(Part.WHEEL.options[1], app.profile.chosen(Part.WHEEL))
        val stats = app.profile.performance()
        // BACK leaves the parts row and three RIGHTs reach Engine. The next three keys set the
        // engine to level 1 and the exhaust to quad.
        view = app.press(view, BACK, Keys.RIGHT, Keys.RIGHT, Keys.RIGHT, OK) // the Engine section
        view = app.press(view, Keys.RIGHT, Keys.DOWN, Keys.RIGHT)
        assertEquals("quad", app.profile.chosen(Part.EXHAUST).id)
        assertEquals(1, app.profile.level(Upgrade.ENGINE))
        assertTrue(app.profile.performance().topSpeed > stats.topSpeed)
        view = app.press(view, BACK, BACK)
        assertTrue(view is HomeView)
        // A new race reads the saved choices. Its model is the same cached instance app.model
        // returns for CARS[1].
        val driver = RaceView(app, Mode.Endless).drivers[0]
        assertEquals(Part.WHEEL.options[1].id, driver.look.mods.wheel)
        assertEquals(Part.PAINT.options[1].color, driver.look.paint)
        assertEquals(listOf("quad"), driver.look.kits)
        assertSame(app.model(CARS[1]), driver.model)
    }

    @Test fun pauseResumesRestartsOrGoesHome() = Desktop.gl {
        val app = Play.app()
        val race = RaceView(app, Mode.Duel)
        val pause = app.press(race, BACK)
        assertTrue(pause is PauseView)
        assertSame(race, app.press(pause, OK))
        assertSame(race, app.press(pause, BACK))
        val again = app.press(pause, Keys.DOWN, OK)
        assertNotSame(race, again); assertEquals(Mode.Duel, (again as RaceView).mode)
        assertTrue(app.press(PauseView(app, race), Keys.DOWN, Keys.DOWN, OK) is HomeView)
    }

    @Test fun resultSavesTheBestAndChoosesTheNextView() = Desktop.gl {
        val app = Play.app()
        val drivers = RaceView(app, Mode.Endless).drivers
        // Three hundred steps of 1/60 s, five seconds, give the run distance before the result is
        // built.
        repeat(300) { drivers[0].race.update(1 / 60f, Controls()) }
        val run = drivers[0].race
        val crash = ResultView(app, Mode.Endless, drivers, Outcome.CRASHED)
        // Building the result of an endless crash stores the run's travelled distance as the best.
        assertEquals(run.travelled, app.profile.best, 0f)
        app.press(crash, idle = 1) // the car stands on the floor: the sky above it is one tone
        // Reads a 600 × 1 row at y 712, near the top of the 720-high frame. Each byte is compared
        // with the same channel of the first pixel, so every pixel must be within 5 of it on every
        // channel.
        val sky = ScreenUtils.getFrameBufferPixels(640, 712, 600, 1, false)
        assertTrue(sky.indices.all { abs((sky[it].toInt() and 255) - (sky[it % 4].toInt() and 255)) < 6 })
        val on = app.press(crash, OK) as RaceView
        assertEquals(run.distance, race(on).distance, 0f) // Continue Driving carries on
        assertTrue(app.press(crash, Keys.DOWN, OK) is GarageView)
        assertTrue(app.press(crash, BACK) is HomeView)
        ResultView(app, Mode.Endless, drivers, Outcome.CRASHED) // no better: the best stays
        assertEquals(run.travelled, app.profile.best, 0f)
        // Both duel drivers run for ten seconds, yet the best stays at the endless run's value.
        ResultView(app, Mode.Duel, RaceView(app, Mode.Duel).drivers.onEach { d -> repeat(600) { d.race.update(1 / 60f, Controls()) } },
            Outcome("Player 1 wins", true))
        assertEquals(run.travelled, app.profile.best, 0f) // duels never set it
        val locale = Locale.getDefault()
        Locale.setDefault(Locale.forLanguageTag("ar")) // a device set to Arabic: the fonts hold ASCII digits alone
        // The locale is restored in finally, so a failing constructor cannot leave Arabic set for
        // later tests.
        val labels = try { ResultView(app, Mode.Endless, drivers, Outcome.CRASHED) } finally { Locale.setDefault(locale) }
        // Formatting with Locale.ROOT gives ASCII digits and a point, so 1234 m reads "1.23 km".
        assertEquals("%.2f km".format(Locale.ROOT, run.distance / 1000f), ResultView::class.java
            .getDeclaredField("distanceLabel").apply { isAccessible = true }.get(labels))
        // The last mission has no next one, so OK goes back to the mission list. For an endless
        // result, OK starts a race.
        val last = ResultView(app, Mode.Job(MISSIONS.lastIndex), drivers, Outcome("Mission complete", true))
        assertTrue(app.press(last, OK) is MissionsView)
        assertTrue(app.press(ResultView(app, Mode.Endless, drivers, Outcome("Done", true)), OK) is RaceView)
    }

    @Test fun profileIsKeptAcrossARestart() = Desktop.gl {
        val name = "test-kept-${System.nanoTime()}"
        Play.app(name).profile.apply {
            // Marking mission 2 done must leave mission 1 undone, as checked after the restart.
            best = 1234f; finishMission(2); car = CARS[2].id
            use(Part.TYRE, Part.TYRE.options[1]); setLevel(Upgrade.BRAKES, 4)
        }
        // A restart reads the file again: drop the application's cached store.
        Desktop.gl { Gdx.app.javaClass.getDeclaredField("preferences").apply { isAccessible = true }
            .get(Gdx.app).let { (it as com.badlogic.gdx.utils.ObjectMap<*, *>).clear() } }
        Play.app(name).profile.run {
            assertEquals(1234f, best, 0f); assertTrue(missionDone(2)); assertFalse(missionDone(1))
            assertEquals(CARS[2].id, car)
            assertEquals(Part.TYRE.options[1], chosen(Part.TYRE)); assertEquals(4, level(Upgrade.BRAKES))
        }
    }
}
