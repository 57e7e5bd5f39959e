/*
 * Builds the screen shown when a race ends and decides, once at construction, which run is
 * reported, whether it sets a record, and what the first button does. The constructor fields and
 * `init` update the profile and play a sound before any frame is drawn. Each `frame` call moves
 * the focus, advances the animation time, draws, and then turns pad input into the next view,
 * returning `this` to stay. Clicks on the drawn buttons are routed through the same OK check as a
 * pad press.
 */
package game

import com.badlogic.gdx.utils.Align
import java.util.Locale

/**
 * Screen shown after a race: the crash details or a summary of the run, with buttons
 * to drive on, open the garage or go home.
 */
class ResultView(
    private val app: App,
    private val mode: Mode,
    private val drivers: List<RoadScene.Driver>,
    private val outcome: Outcome,
) : View {
    // The summary reports the driver who got furthest.
    private val race = drivers.maxBy { it.race.distance }.race
    /**
     * Non-null only after a crash; `draw` uses it to pick the crash layout over the summary and to
     * place the buttons lower.
     */
    private val crashPlace = if (outcome == Outcome.CRASHED) app.scene.place(race.distance) else null

    /**
     * When the race was won, `takeUnless` yields null and the elvis picks "Next mission" for jobs
     * or "Drive again" otherwise. The replay button must stay at index 0, because `frame` maps
     * focus 0 to `again`.
     */
    private val items = listOf(
        Button("play", "Continue Driving").takeUnless { outcome.won }
            ?: if (mode is Mode.Job) Button("target", "Next mission") else Button("rotate-cw", "Drive again"),
        Button("wrench", "Garage"),
        Button("house", "Home"),
    )
    private var focus = 0
    private var time = 0f
    private val distanceLabel = "%.2f km".format(Locale.ROOT, race.distance / 1000f)
    /**
     * A record is judged on `travelled`, not `distance`, and duels never count.
     */
    private val record = mode != Mode.Duel && race.travelled > app.profile.best
    private val streakLabel = "%.2f km without crashing".format(Locale.ROOT, race.travelled / 1000f)
    private val bestLabel =
        if (record) "NEW PERSONAL BEST" else "Personal best  %.2f km".format(Locale.ROOT, app.profile.best / 1000f)

    init {
        // For example, with a best of 12000 and 12500 travelled, the best becomes 12500 and the
        // personal-best sound plays instead of the win sound.
        if (record) app.profile.best = race.travelled

        // A won job marks its mission as finished the first time.
        if (mode is Mode.Job && outcome.won && !app.profile.missionDone(mode.index)) {
            app.profile.finishMission(mode.index)
        }

        if (record) app.sounds.personalBest()
        else if (outcome.won) app.sounds.win()
    }

    override fun frame(dt: Float): View {
        focus = app.moveFocus(focus, items.size)
        time += dt
        draw()

        // BACK is checked first, so it wins over OK in the same frame. Without OK the view stays,
        // and any focus past 1 goes home.
        when {
            app.pads.hit(Key.BACK) -> return HomeView(app)
            !app.pads.hit(Key.OK) -> return this
            focus == 0 -> return again()
            focus == 1 -> return GarageView(app)
            else -> return HomeView(app)
        }
    }

    /**
     * For example, with five missions, winning job index 3 starts `Job(4)`, while winning index 4
     * opens the missions list. The crash branch comes first, so a crash always resumes the same
     * race object.
     */
    private fun again(): View = when {
        // After a crash the same race carries on.
        outcome == Outcome.CRASHED -> RaceView(app, mode, race)

        mode is Mode.Job && outcome.won && mode.index + 1 < MISSIONS.size ->
            RaceView(app, Mode.Job(mode.index + 1))

        mode is Mode.Job && outcome.won -> MissionsView(app)
        else -> RaceView(app, mode)
    }

    private fun draw() {
        app.studio(
            app.profile.look(),
            carSpec(app.profile.car),
            135f,
            0.94f,
            zoom = 1.34f,
            spot = if (outcome == Outcome.CRASHED) AmzySpot.CRASH else AmzySpot.RESULT,
            time = time,
        )

        app.ui.begin()

        if (crashPlace != null) {
            drawCrash(crashPlace)
        } else {
            drawSummary()
        }
        // The callback sets the focus to the clicked button and taps OK, so the selection is then
        // acted on like a pad press.
        app.ui.buttons(items, focus, 48f, if (crashPlace != null) 239f else 260f) {
            focus = it
            app.pads.tap(Key.OK)
        }

        app.ui.end()
    }

    /** Crash screen: where it happened, the distance covered, the streak and the personal best. */
    private fun drawCrash(place: String) {
        app.ui.band(0f, 0f, 570f, UI_H, Ink.shade, 0f, Ink.clear)
        app.ui.text(app.ui.huge, "CRASHED", 56f, 592f)

        // The crash location, scaled down to fit when the name is long.
        app.ui.icon("map-pin", 76f, 496f, 40f, Ink.yellow)
        // The scale is capped at 1.52 and shrinks to keep the name within 365 units; for example,
        // a name 500 wide gets 0.73.
        app.ui.text(app.ui.body, place, 110f, 498f, Ink.yellow, scaleX = minOf(1.52f, 365f / app.ui.width(app.ui.body, place)))
        app.ui.text(app.ui.body, "NH 66   /   $distanceLabel", 110f, 453f)

        // Same fitting rule as the place name: capped at 1.28 and limited to 410 units of width.
        app.ui.text(
            app.ui.body,
            streakLabel,
            56f,
            373f,
            scaleX = minOf(1.28f, 410f / app.ui.width(app.ui.body, streakLabel)),
        )

        app.ui.icon("trophy", 71f, 325f, 29f, Ink.yellow)

        // A record is drawn in the action font in yellow; otherwise the previous best is shown in
        // soft body text.
        if (record) {
            app.ui.text(app.ui.action, bestLabel, 99f, 325f, Ink.yellow)
        } else {
            app.ui.text(app.ui.body, bestLabel, 99f, 325f, Ink.soft)
        }
    }

    private fun drawSummary() {
        app.ui.icon(if (outcome.won) "trophy" else "car-front", 82f, 616f, 44f, Ink.yellow)
        app.ui.text(app.ui.title, outcome.title.uppercase(), 121f, 616f)

        val rows = listOf(
            Triple("route", if (record) "New best" else "This run", "%.2f".format(Locale.ROOT, race.travelled / 1000f) + " km"),
            Triple("car", "Overtakes", race.overtakes.toString()),
            Triple("layers", "Best combo", "x${race.bestCombo}"),
            Triple("zap", "Near misses", race.nearMisses.toString()),
            Triple("gauge", "Top speed", "${race.fastestSpeed.toInt()} km/h"),
        )

        app.ui.rect(48f, 318f, 440f, 240f, Ink.shade)
        // Rows step down 46 units from 530, giving 530, 484, 438, 392 and 346, which all sit
        // inside the shaded box spanning 318 to 558.
        rows.forEachIndexed { i, (icon, label, value) ->
            val y = 530f - i * 46f
            app.ui.icon(icon, 88f, y, 32f, Ink.yellow)
            app.ui.text(app.ui.body, label, 122f, y)
            app.ui.text(app.ui.body, value, 460f, y, Ink.yellow, align = Align.right)
        }
    }
}
