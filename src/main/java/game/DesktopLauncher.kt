/*
 * Starts the game on the desktop (LWJGL3) in a 1280×720 window. SHOT names a PNG to save and
 * switches on screenshot mode; SHOT_VIEW picks the view and SHOT_FRAMES the frame to capture.
 */
package game

import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Application
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3ApplicationConfiguration

fun main() {
    val game = RacerGame(System.getenv("SHOT"), System.getenv("SHOT_VIEW") ?: "home",
        System.getenv("SHOT_FRAMES")?.toInt() ?: 420)
    Lwjgl3Application(game, Lwjgl3ApplicationConfiguration().apply {
        setTitle("Super Racer")
        setWindowedMode(1280, 720)
        // No alpha bits: the back buffer, and so a screenshot, is opaque
        setBackBufferConfig(8, 8, 8, 0, 16, 0, 0)
    })
}
