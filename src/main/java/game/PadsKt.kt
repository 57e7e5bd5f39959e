/*
 * Maps keyboard keycodes to menu keys. Enter, Space and the d-pad centre all give OK.
 */
@file:JvmName("PadsKt")

package game

import com.badlogic.gdx.Input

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
