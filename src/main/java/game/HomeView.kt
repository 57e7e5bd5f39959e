/*
 * Draws the home menu over a turning showroom car and turns pad or pointer input into the next
 * view each frame. HomeView.frame moves focus between the item list and the missions icon,
 * animates the button slide, calls App.studio to draw the backdrop, then draws the HUD. It returns
 * itself unless OK was hit this frame. In banner mode only the title is drawn, and the view never
 * changes.
 */
package game

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.Input
import com.badlogic.gdx.utils.Align
import java.util.Locale
import kotlin.math.sin

class HomeView(
    private val app: App,
    private var focus: HomeItem = HomeItem.ENDLESS,
    private var missionsFocused: Boolean = false,
    private val banner: Boolean = false
) : View {
    private var slide = 0F
    private var time = 0F
    private val items = HomeItem.entries.map { it.button }

    override fun frame(dt: Float): View {
        time += dt
        val was = focus
        val wasMissions = missionsFocused
        if (missionsFocused) {
            // Any of left, up or down leaves the missions icon; the list focus stays as it was.
            if (app.pads.hit(Key.LEFT) || app.pads.hit(Key.DOWN) || app.pads.hit(Key.UP)) missionsFocused = false
        } else if (app.pads.hit(Key.RIGHT)) {
            missionsFocused = true
        } else {
            // The index from moveFocus maps into HomeItem.entries, which matches items because
            // both follow the same entries order.
            focus = HomeItem.entries[app.moveFocus(focus.ordinal, items.size)]
        }
        if (wasMissions != missionsFocused) app.sounds.tick()
        // While focus holds, slide shrinks by (1 - 14·dt) each frame, floored at 0. At dt 0.016
        // that factor is about 0.78. Any focus change resets it to -14 so the new selection slides
        // in.
        slide = if (was == focus && wasMissions == missionsFocused) slide * (1F - 14F * dt).coerceAtLeast(0F) else -14F
        val profile = app.profile
        val spec = carSpec(profile.car)
        app.studio(
            profile.look(), spec, 134F + sin(time * 0.32F) * 7F,
            if (banner) 1.22F else 0.73F, -0.24F, if (banner) 1F else 1.14F,
            spot = if (banner) null else AmzySpot.HOME, time,
        )

        val u = app.ui
        u.begin()
        if (banner) {
            u.text(u.huge, "SUPER", 62F, 447F, Ink.white, scaleX = 1.45F, scaleY = 1.49F)
            u.text(u.huge, "RACER", 38F, 321F, Ink.yellow, scaleX = 1.43F, scaleY = 1.49F)
            u.end()
            return this
        }
        u.text(u.huge, "SUPER", 72F, 611F, Ink.white, scaleX = 1.43F, scaleY = 1.08F)
        u.text(u.huge, "RACER", 56F, 520F, Ink.yellow, scaleX = 1.26F, scaleY = 1.08F)
        // This is the right edge of the scaled word: its x plus its width times the same 1.26
        // scale. The three stripes start 6 past it, 15 apart.
        val racerRight = 56F + u.width(u.huge, "RACER") * 1.26F
        repeat(3) { index -> u.band(racerRight + 6F + index * 15F, 476F, 9F, 87F, if (index == 2) Ink.hot else Ink.yellow, 16F) }

        u.badge("trophy", "%.2f km".format(Locale.ROOT, profile.best / 1000F), 1144F, 654F)
        u.band(1154F, 626F, 60F, 56F, if (missionsFocused) Ink.yellow else Ink.shade)
        u.icon("target", 1190F, 654F, 36F, if (missionsFocused) Ink.black else Ink.white)
        // A click injects an OK tap, so the OK check at the end of frame opens MissionsView.
        if (u.web) u.target(1154F, 624F, 72F, 60F) {
            missionsFocused = true
            app.pads.tap(Key.OK)
        }

        // Passing -1 leaves no list button highlighted while missions is focused.
        u.buttons(items, if (missionsFocused) -1 else focus.ordinal, 56F, 383F, 66F, slide) { pick ->
            missionsFocused = false
            focus = HomeItem.entries[pick]
            app.pads.tap(Key.OK)
        }
        u.text(u.action, spec.label.uppercase(), 1032F, 123F, Ink.white, Align.right)
        u.icon("car", 1000F - u.width(u.action, spec.label.uppercase()), 123F, 32F, Ink.yellow)

        if (u.web) {
            u.footer("Click or use arrows and Enter", "NH 66    /    THONDAYAD TO THALAPPARA")
            u.icon("maximize-2", 360F, 45F, 20F, Ink.yellow)
            u.text(u.tag, "F    Fullscreen", 382F, 45F)
            u.target(334F, 19F, 186F, 52F) { u.pointer?.fullscreen?.run() }
            if (Gdx.input.isKeyJustPressed(Input.Keys.F)) u.pointer?.fullscreen?.run()
        } else {
            u.footer("${u.arrows}    Navigate          ${u.selectKey}    Select          BACK    Exit", "NH 66    /    THONDAYAD TO THALAPPARA")
        }
        u.icon("map-pin", 1204F - u.width(u.tag, "NH 66    /    THONDAYAD TO THALAPPARA"), 45F, 20F, Ink.yellow)
        u.end()
        // Natively BACK exits the app; on web it only clears missions focus.
        if (app.pads.hit(Key.BACK)) if (app.ui.web) missionsFocused = false else Gdx.app.exit()
        if (!app.pads.hit(Key.OK)) return this
        app.sounds.tick()
        return when {
            missionsFocused -> MissionsView(app, focus)
            else -> when (focus) {
                HomeItem.ENDLESS -> RaceView(app, Mode.Endless)
                // Without split-capable pads, ControllerView is shown instead of the duel race.
                HomeItem.SPLIT -> if (app.pads.canSplit) RaceView(app, Mode.Duel) else ControllerView(app)
                HomeItem.GARAGE -> GarageView(app)
                HomeItem.BILLBOARDS -> BillboardView(app)
            }
        }
    }
}

/**
 * Draws the showroom car, a full-width panel 180 tall along the bottom and a 600-wide shade strip
 * on the left. It opens and closes its own UI pass, so call it outside begin/end.
 */
fun App.studio(
    look: CarLook, spec: CarSpec, angle: Float, shift: Float = 1.3F, lift: Float = 0F, zoom: Float = 1F,
    spot: AmzySpot? = null, time: Float = 0F,
) {
    scene.showroom(model(spec), look, angle, shift, lift, zoom, spot, time)
    ui.begin(); ui.band(0F, 0F, UI_W, 180F, Ink.panel, 0F, Ink.clear, true)
    ui.band(0F, 0F, 600F, UI_H, Ink.shade, 0F, Ink.clear); ui.end()
}
