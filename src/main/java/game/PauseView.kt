/*
 * Draws the race under a shaded pause menu and returns the next view, chosen from the focus and
 * the keys pressed.
 */
package game

import com.badlogic.gdx.utils.Align

/** Pause is a menu, not a frozen frame: resume puts you back where you were,
 *  restart begins the race again, home returns to the home screen. */
class PauseView(private val app: App, private val race: RaceView) : View {
  private var focus = 0
  private val items = listOf(
    Button("play", "Resume"),
    Button("rotate-cw", "Restart"),
    Button("house", "Home"),
  )

  override fun frame(dt: Float): View {
    focus = app.moveFocus(focus, items.size)
    race.draw()
    app.ui.begin()
    app.ui.rect(0f, 0f, UI_W, UI_H, Ink.shade)
    app.ui.text(app.ui.title, "PAUSED", 640f, 500f, Ink.white, align = Align.center)
    // A click sets the focus and queues an OK tap, so mouse and pad choices take the same path on
    // the next poll.
    app.ui.buttons(items, focus, 475f, 410f) { i -> focus = i; app.pads.tap(Key.OK) }
    app.ui.text(app.ui.tag, "\u00a9 OpenStreetMap contributors", 640f, 45f, Ink.soft, align = Align.center)
    app.ui.end()

    // BACK is checked first, so it resumes even when OK is also pressed.
    if (app.pads.hit(Key.BACK)) return race // BACK resumes
    if (!app.pads.hit(Key.OK)) return this
    return when (focus) {
      0 -> race
      // Restart builds a fresh RaceView in the same mode instead of reusing the paused one.
      1 -> RaceView(app, race.mode)
      else -> HomeView(app)
    }
  }
}
