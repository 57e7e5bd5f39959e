/*
 * Shows the mission list over a car studio scene and returns the next view each frame: itself,
 * HomeView on back, or RaceView for the focused mission on OK. Focus starts at the first
 * unfinished mission, or at 0 when all are done, and moves with the pads. Finished missions get a
 * check icon, and the heading counts them.
 */
package game

import com.badlogic.gdx.utils.Align
import java.util.Locale

class MissionsView(private val app: App, private val homeItem: HomeItem = HomeItem.ENDLESS) : View {
    /**
     * Elapsed seconds, passed to app.studio each frame.
     */
    private var time = 0f
    private var focus = MISSIONS.indices.firstOrNull { !app.profile.missionDone(it) } ?: 0

    override fun frame(dt: Float): View {
        time += dt
        focus = app.moveFocus(focus, MISSIONS.size)
        app.studio(app.profile.look(), carSpec(app.profile.car), 135f, 1.42f, -0.14f, 1.87f, AmzySpot.MISSIONS, time)
        val ui = app.ui
        ui.begin()
        ui.band(0f, 79f, 655f, 641f, Ink.shade, 0f)
        ui.text(ui.title, "MISSIONS", 52f, 641f)
        val done = MISSIONS.indices.count { app.profile.missionDone(it) }
        ui.text(ui.body, "$done / ${MISSIONS.size}", 604f, 641f, Ink.yellow, Align.right)
        // Eight rows at a time: the web build pages through them, otherwise the
        // list scrolls to keep the focus near the fourth row.
        val first = if (ui.web) (focus / 8) * 8 else (focus - 3).coerceIn(0, MISSIONS.size - 8)
        for (index in first until minOf(first + 8, MISSIONS.size)) {
            // Rows step down by 59 units from y 550.
            val y = 550f - (index - first) * 59f
            val mission = MISSIONS[index]
            val ink = if (focus == index) Ink.black else Ink.white
            if (focus == index) ui.band(42f, y - 27f, 562f, 54f, Ink.yellow)
            ui.text(ui.tag, "%02d".format(Locale.ROOT, index + 1), 62f, y, ink)
            ui.icon(mission.icon, 116f, y, 25f, ink)
            ui.text(ui.small, mission.label, 147f, y, ink)
            if (app.profile.missionDone(index)) {
                ui.icon("circle-check", 573f, y, 25f, if (focus == index) ink else Ink.green)
            }
            // A tap moves the focus to this row and then acts as an OK press.
            if (ui.web) ui.target(42f, y - 27f, 574f, 54f) { focus = index; app.pads.tap(Key.OK) }
        }
        if (ui.web) {
            ui.footer("")
            ui.backButton("HOME") { app.pads.tap(Key.BACK) }
            // (size + 7) / 8 rounds up, so 12 missions give 2 pages.
            ui.pageButtons(485f, 40f, first / 8, (MISSIONS.size + 7) / 8) { page ->
                focus = page * 8
            }
        } else ui.footer("UP / DOWN    Choose mission          ${ui.selectKey}    Race          ${ui.backKey}    Home")
        ui.end()
        if (app.pads.hit(Key.BACK)) return HomeView(app, homeItem, true)
        if (app.pads.hit(Key.OK)) return RaceView(app, Mode.Job(focus))
        return this
    }
}
