/*
 * Turns raw input into two forms: edge-triggered menu keys for the views and continuous driving
 * Controls. keyDown buffers keyboard events that arrive between frames. Once per frame, before
 * hit, controls or hints are read, poll turns those buffers and the current controller state into
 * that frame's snapshot.
 */
package game

import com.badlogic.gdx.Application
import com.badlogic.gdx.Gdx
import com.badlogic.gdx.Input
import com.badlogic.gdx.InputAdapter
import com.badlogic.gdx.controllers.Controller
import com.badlogic.gdx.controllers.Controllers
import kotlin.math.abs

/** Reads the keyboard, remote and game controllers into menu keys and
 *  driving controls. */
class Pads : InputAdapter() {
  /**
   * Holds the keycodes seen by keyDown since the last poll. poll moves them into keyboardStep, so
   * a key that is pressed and released between two frames still reads as down for one frame.
   */
  private val keyboardSeen = mutableSetOf<Int>()
  private var keyboardStep = emptySet<Int>()
  private val taps = ArrayDeque<Key>()
  /**
   * Holds the controller menu keys that were held at the previous poll, so that a held key fires
   * only on its first frame.
   */
  private var standing = emptySet<Key>()
  private var pressedNow = emptySet<Key>()

  /** Sample every pad and the keyboard once per frame. With [orderedTaps]
   *  each queued tap gets a frame of its own instead of all landing at once. */
  fun poll(orderedTaps: Boolean = false) {
    keyboardStep = keyboardSeen.toSet()
    keyboardSeen.clear()
    val live = Key.entries.filterTo(mutableSetOf()) { k -> Controllers.getControllers().any { pad(it, k) } }
    // Reads as (live - standing) plus the taps. For example, UP held for three polls is in
    // pressedNow only after the first. In ordered mode the remaining taps stay queued for later
    // frames.
    pressedNow = live - standing + if (orderedTaps) listOfNotNull(taps.removeFirstOrNull()) else taps.toList()
    standing = live
    if (!orderedTaps) taps.clear() // a backlog belongs to its frame, not the next one
  }

  /** Record the keycode for this frame and queue the menu key it maps to. */
  override fun keyDown(keycode: Int): Boolean {
    keyboardSeen += keycode
    // An unmapped keycode is still recorded for driving, but the event is reported as unhandled.
    val key = KEYS[keycode] ?: return false
    tap(key)
    return true
  }

  /** Queue a menu key press; at most eight wait at once. */
  fun tap(key: Key) { if (taps.size < 8) taps.addLast(key) }

  /**
   * True only for keys in the snapshot that the last poll built.
   */
  fun hit(key: Key) = key in pressedNow

  /** Whether a second driver can steer: a controller is connected, or this
   *  runs on desktop or the web. */
  val canSplit get() =
    Controllers.getControllers().size > 0 || Gdx.app.type == Application.ApplicationType.Desktop ||
      Gdx.app.type == Application.ApplicationType.WebGL

  /** Player [player]'s controls for a [players]-driver run. One driver gets
   *  the remote and every controller merged: the strongest steer wins and any
   *  brake or boost counts. In split play each player gets a controller, the
   *  remote or the W/A/S/D keys. */
  @Suppress("ComplexMethod", "CyclomaticComplexMethod")
  fun controls(player: Int, players: Int): Controls {
    val pads = Controllers.getControllers()
    // sources always holds the remote, so maxBy never gets an empty list. For example, remote
    // steer 0 and a pad at -0.7 give -0.7, and digital also comes from that pad.
    if (players == 1) {
      val sources = listOf(remote()) + pads.map { gamepad(it) }
      return sources.maxBy { abs(it.steer) }.copy(
        brake = sources.any { it.brake },
        boost = sources.any { it.boost },
      )
    }
    if (pads.size >= 2) return gamepad(pads[player])
    // With fewer than two controllers, player 0 keeps the arrow-key remote, and player 1 takes the
    // single controller or else falls back to W/A/S/D.
    if (player == 0) return remote()
    if (pads.size == 1) return gamepad(pads[0])
    return steering(down(Input.Keys.A), down(Input.Keys.D), down(Input.Keys.S), down(Input.Keys.W))
  }

  fun hints(player: Int, players: Int): String {
    val pads = Controllers.getControllers().size
    // Matches controls: it shows the stick hint when there are at least as many controllers as
    // drivers, or when player 1 holds the only one.
    if (pads >= players || (player == 1 && pads > 0)) return "STICK    Steer      B    Brake      A    Nitro"
    return if (player == 1) "A / D    Steer      S    Brake      W    Nitro"
    else "LEFT / RIGHT    Steer      DOWN    Brake      UP    Nitro"
  }

  private fun remote() = steering(
    down(Input.Keys.DPAD_LEFT), down(Input.Keys.DPAD_RIGHT), down(Input.Keys.DPAD_DOWN),
    down(Input.Keys.DPAD_UP, Input.Keys.DPAD_CENTER, Input.Keys.ENTER, Input.Keys.SPACE),
  )

  private fun gamepad(pad: Controller): Controls {
    val m = pad.mapping
    // Stick readings within 0.15 of centre count as zero, so a resting stick does not steer.
    val stick = pad.getAxis(m.axisLeftX).takeIf { abs(it) > 0.15f } ?: 0f
    // Right gives 1, left gives -1, and both together cancel to 0. Any non-zero d-pad value
    // overrides the stick.
    val digital = (if (pad.getButton(m.buttonDpadRight)) 1f else 0f) - (if (pad.getButton(m.buttonDpadLeft)) 1f else 0f)
    return Controls(
      steer = if (digital != 0f) digital else stick,
      brake = pad.getButton(m.buttonB) || pad.getButton(m.buttonX) || pad.getButton(m.buttonL1) || pad.getButton(m.buttonL2),
      boost = pad.getButton(m.buttonA) || pad.getButton(m.buttonR1) || pad.getButton(m.buttonR2),
      digital = digital != 0f,
    )
  }

  /**
   * Left and right together cancel to 0. Keys are only ever on or off, which is why digital is
   * true.
   */
  private fun steering(left: Boolean, right: Boolean, brake: Boolean, boost: Boolean) = Controls(
    steer = (if (right) 1f else 0f) - (if (left) 1f else 0f),
    brake = brake, boost = boost, digital = true,
  )

  /** Whether any of [keys] was pressed this frame or is held down. */
  private fun down(vararg keys: Int) = keys.any { it in keyboardStep || Gdx.input.isKeyPressed(it) }

  /** Whether [pad] is giving the menu key [key]. */
  private fun pad(pad: Controller, key: Key): Boolean {
    val m = pad.mapping
    return when (key) {
      // Menu moves need the stick pushed past 0.6, well beyond the 0.15 steering dead zone.
      // Negative Y counts as up.
      Key.UP -> pad.getButton(m.buttonDpadUp) || pad.getAxis(m.axisLeftY) < -0.6f
      Key.DOWN -> pad.getButton(m.buttonDpadDown) || pad.getAxis(m.axisLeftY) > 0.6f
      Key.LEFT -> pad.getButton(m.buttonDpadLeft) || pad.getAxis(m.axisLeftX) < -0.6f
      Key.RIGHT -> pad.getButton(m.buttonDpadRight) || pad.getAxis(m.axisLeftX) > 0.6f
      Key.OK -> pad.getButton(m.buttonA)
      Key.BACK -> pad.getButton(m.buttonStart)
    }
  }
}

/*
 * Maps keyboard keycodes to menu keys. Enter, Space and the d-pad centre all give OK.
 */
internal val KEYS = mapOf(
  Input.Keys.DPAD_UP to Key.UP,
  Input.Keys.DPAD_DOWN to Key.DOWN,
  Input.Keys.DPAD_LEFT to Key.LEFT,
  Input.Keys.DPAD_RIGHT to Key.RIGHT,
  Input.Keys.DPAD_CENTER to Key.OK,
  Input.Keys.ENTER to Key.OK,
  Input.Keys.SPACE to Key.OK,
  Input.Keys.BACK to Key.BACK,
  Input.Keys.ESCAPE to Key.BACK,
)
