/*
 * Shows the preview race driven by the autopilot. Each frame it steps the race, clears to the haze
 * colour and draws the scene across the full back buffer. frame always returns itself.
 */
package game

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.utils.ScreenUtils

// The world alone, driven by the autopilot and drawn over the whole window.
internal class WorldView(private val app: App) : View {
    private val driver = previewDriver(app)
    private val race = driver.race

    // Debug hook: the PUT environment variable names a traffic kind to place just ahead.
    init {
        // valueOf throws if the value is not exactly the name of a TrafficKind.
        val put = System.getenv("PUT")
        if (put != null) {
            race.traffic.add(TrafficCar(TrafficKind.valueOf(put), 2, race.distance + 16f, 40f, 4))
        }
    }

    override fun frame(dt: Float): View {
        // Updating before drawing means each frame shows the state just computed.
        race.update(dt, autopilot(race))
        ScreenUtils.clear(HAZE.x, HAZE.y, HAZE.z, 1f, true)
        app.scene.draw(0, 0, Gdx.graphics.backBufferWidth, Gdx.graphics.backBufferHeight, driver, null)
        return this
    }
}
