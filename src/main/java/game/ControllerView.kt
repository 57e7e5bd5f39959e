/*
 * Each frame advances the clock, moves focus between the two buttons, and draws the player's car
 * in the studio scene under the prompt. It then chooses the next view from this frame's input.
 */
package game

/** Asks for a second gamepad before a split-screen race. */
class ControllerView(private val app: App) : View {

    private var focus = 0
    private var time = 0f

    override fun frame(dt: Float): View {
        time += dt
        focus = app.moveFocus(focus, 2)
        app.studio(app.profile.look(), carSpec(app.profile.car), angle = 135f, shift = 0.73f,
            zoom = 1.14f, spot = AmzySpot.CONTROLLER, time = time)

        val u = app.ui
        u.begin()
        u.text(u.title, "SPLIT SCREEN", 56f, 568f)
        u.text(u.body, "Connect a gamepad for Player 2.", 56f, 490f)
        u.text(u.small, "Player 1 can use the TV remote.", 56f, 451f, Ink.soft)
        // Clicking a button focuses it and taps OK, the same as a keypress.
        u.buttons(listOf(Button("rotate-cw", "Check again"), Button("house", "Home")), focus, 56f, 340f) { focus = it; app.pads.tap(Key.OK) }
        u.end()

        // Back, or OK on Home, is checked first, so it wins over starting a race.
        if (app.pads.hit(Key.BACK) || (app.pads.hit(Key.OK) && focus == 1)) return HomeView(app, HomeItem.SPLIT)
        // OK on "Check again" starts a Duel only when a second pad can split; otherwise the view
        // stays.
        if (app.pads.hit(Key.OK) && app.pads.canSplit) return RaceView(app, Mode.Duel)
        return this
    }
}
