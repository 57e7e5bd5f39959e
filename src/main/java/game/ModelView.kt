/*
 * Draws one car in the studio on every frame with a fixed colour scheme, using the first CARS spec
 * with the given file put in, and with the stripe and the angle read from the environment.
 */
package game

import com.badlogic.gdx.graphics.Color

/** Shows one car model in the studio. The STRIPE and ANGLE environment
 *  variables pick the stripe and the viewing angle. */
class ModelView(private val app: App, file: String) : View {
  private val spec = CARS.first().copy(file, file, file)

  /**
   * When ANGLE is not set, the car is shown at an angle of 215.
   */
  override fun frame(dt: Float): View {
    app.studio(CarLook(
      Color.valueOf("0c2a6b"), Color.valueOf("dcdcd8"),
      rim = Color.valueOf("c29a3a"), stripe = System.getenv("STRIPE") ?: "none",
      lamps = Color.valueOf("39c6ff"),
    ), spec, System.getenv("ANGLE")?.toFloat() ?: 215f, 0f)
    return this
  }
}
