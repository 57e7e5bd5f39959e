/*
 * Draws the heads-up overlay for one or two drivers in 1280x720 design space, each driver getting
 * a horizontal slice of its own. For every slice it paints the crash flash and nitro streaks
 * first, then shading bands, the distance pill, a badge that depends on the mode, the nitro gauge,
 * speed, combo and a centered status banner. Split screen gives each driver 360 units, with the
 * first driver in the top half and a yellow divider drawn over the seam. Everything is drawn
 * between one ui.begin and ui.end pair.
 */
package game

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.utils.Align
import java.util.Locale
import kotlin.math.ceil

class Hud(private val app: App) {
    /**
     * One Color that is overwritten before each use, so every draw sees exactly the tint and alpha
     * set just before it.
     */
    private val streak = Color()
    private val ui get() = app.ui

    private fun effects(race: Race, bottom: Float, height: Float) {
        // The crash flash fades linearly over 0.28 s, e.g. sinceCrash 0.14 gives alpha (1 - 0.5) *
        // 0.4 = 0.2.
        if (race.sinceCrash < 0.28f) {
            streak.set(Ink.hot).a = (1f - race.sinceCrash / 0.28f) * 0.4f
            ui.rect(0f, bottom, UI_W, height, streak)
        }
        // Streaks are skipped while boostEffect is under 0.05 or the car is crashed.
        if (race.boostEffect < 0.05f || race.crashed) return
        // Each of the 36 streaks cycles travel through [0,1) at speed 2.8 to 5.8, with phase
        // offset i * 0.831; even i go right, odd i go left.
        repeat(36) { i ->
            val travel = (race.time * (2.8f + (i % 4)) + (i * 0.831f)) % 1f
            val side = if (i % 2 == 0) 1f else -1f
            // Fractions of i * 0.347 scatter streaks over plus or minus half the slice height, and
            // spread grows from 0.58 to 1.02 with travel, pushing them outward as they brighten.
            val laneY = ((i * 0.347f) % 1f - 0.5f) * height
            val spread = 0.58f + travel * 0.44f
            streak.set(Ink.white).a = travel * race.boostEffect * 0.42f
            // The x passed is 640 plus or minus spread * 640, e.g. travel 0.5 gives spread 0.80
            // and x 1152 or 128.
            ui.band(640f + side * spread * 640f, bottom + height * 0.5f + laneY * spread, 3f, laneY * 0.15f, streak, side * 96f, Ink.clear, true)
        }
    }

    fun draw(mode: Mode, drivers: List<RoadScene.Driver>, wait: Float) {
        ui.begin()
        val split = drivers.size > 1
        val slice = if (split) 360f else UI_H

        drivers.forEachIndexed { index, driver ->
            val place = index + 1
            val race = driver.race
            // In split screen place 1 gets bottom 360 (top half) and place 2 gets bottom 0; a
            // single driver gets 0 to 720.
            val bottom = UI_H - place * slice
            val top = bottom + slice
            val baseline = bottom + 36f
            effects(race, bottom, slice)
            ui.band(0f, bottom, UI_W, 152f, Ink.shade, 0f, Ink.clear, true)
            ui.band(0f, top - 120f, UI_W, 120f, Ink.clear, 0f, Ink.shade, true)

            // Split shows metres left of 3000, clamped at 0 (distance 3120 gives "0 m left");
            // otherwise km with two decimals (1534 gives "1.53 km").
            val distance = if (split) "P$place     ${(DUEL_METRES - race.distance).coerceAtLeast(0f).toInt()} m left" else "%.2f km".format(Locale.ROOT, race.distance / 1000f)
            ui.band(31f, top - 79f, 80f + ui.width(ui.body, distance), 48f, Ink.shade)
            ui.icon(if (split) "flag" else "route", 66f, top - 55f, 25f, Ink.yellow)
            ui.text(ui.body, distance, 94f, top - 55f)

            if (!split) {
                val placeName = app.scene.place(race.distance)
                ui.band(38f, top - 114f, ui.width(ui.small, placeName) + 55f, 32f, Ink.shade)
                ui.icon("map-pin", 59f, top - 98f, 18f, Ink.yellow)
                ui.text(ui.small, placeName, 78f, top - 98f)
            }

            when (mode) {
                Mode.Duel -> {
                    // Duel expects exactly two drivers, and 1 - index picks the other one, e.g.
                    // 1200 vs 1150 shows "+50 m".
                    val gap = race.distance - drivers[1 - index].race.distance
                    ui.badge("trophy", "%+d m".format(Locale.ROOT, gap.toInt()), 1240f, top - 55f)
                }
                is Mode.Job -> {
                    val mission = MISSIONS[mode.index]
                    ui.badge(mission.icon, mission.status(race), 1240f, top - 55f)
                }
                Mode.Endless -> {
                    ui.badge("car", "Overtakes  ${race.overtakes}", 1240f, top - 55f)
                }
            }

            ui.icon("zap", 58f, baseline + 40f, 24f, Ink.yellow)
            ui.text(ui.tag, "NITRO", 80f, baseline + 40f)
            for (i in 0 until 12) {
                val x = 44f + i * 17f; val w = 13f
                ui.band(x, baseline, w, 18f, Ink.line)
                // Segment i holds boost * 12 - i clamped to [0,1], e.g. boost 0.54 gives 6.48, so
                // six full segments and the seventh 48% full.
                val amount = (race.boost * 12f - i).coerceIn(0f, 1f)
                if (amount > 0f) ui.band(x, baseline, w * amount, 18f, if (race.boosting) Ink.white else Ink.yellow)
            }
            ui.text(ui.title, race.kmh.toInt().toString(), 1150f, baseline + 36f, Ink.white, Align.right, if (split) 1.15f else 1.55f)
            ui.text(ui.small, "KM/H", 1229f, baseline + 16f, Ink.yellow, Align.right)
            // Control hints show only during the countdown.
            if (wait > 0f) {
                ui.text(ui.tag, app.pads.hints(index, drivers.size), 640f, baseline + 14f, Ink.white, Align.center)
            }
            if (race.combo > 1) {
                val x = if (split) 320f else 247f; val y = top - 53f
                ui.text(ui.action, "x${race.combo}", x, y, Ink.yellow)
                // The bar shrinks over 3.5 s after the last pass, e.g. sincePass 1.75 gives 32 of
                // 64 units.
                val drain = 1f - race.sincePass / 3.5f
                ui.band(x - 4f, top - 79f, drain * 64f, 4f, Ink.yellow)
            }
            // The first match wins, so a crash hides the countdown; wait 2.3 shows "3" through
            // ceil.
            val status = when {
                race.crashed -> "CRASH"
                wait > 0f -> ceil(wait).toInt().toString()
                race.time < 0.65f -> "GO!"
                race.sincePass < 0.95f -> if (race.lastPassClose) "NEAR MISS" else "PASS"
                race.drafting -> "SLIPSTREAM"
                race.boosting -> "NITRO"
                else -> ""
            }
            if (status.isNotEmpty()) {
                val y = bottom + slice * 0.77f
                // The title font is used only for short statuses in full screen, such as GO! or
                // CRASH.
                val font = if (split || status.length > 5) ui.action else ui.title
                val badge = ui.width(font, status) + 55f
                val height = font.capHeight + 27f
                // The badge is centered on 640, then nudged left by a tenth of its height.
                val left = 640f - badge / 2f - height * 0.1f
                ui.band(left, y - height / 2f, badge, height, if (race.crashed) Ink.hot else Ink.yellow)
                ui.text(font, status, 640f, y, Ink.black, Align.center)
            }
        }
        if (split) ui.rect(0f, 358f, UI_W, 4f, Ink.yellow)
        ui.end()
    }
}
