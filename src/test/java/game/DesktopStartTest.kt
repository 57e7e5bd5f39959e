package game

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.File
import java.util.concurrent.TimeUnit
import javax.imageio.ImageIO

/** The desktop start, as a player runs it, in screenshot mode: the picture is the home screen. */
class DesktopStartTest {
    @Test fun desktopStartShowsTheHomeScreen() {
        val shot = File.createTempFile("home", ".png").apply { delete() }
        val java = File(System.getProperty("java.home"), "bin/java").path
        val run = ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), "game.DesktopLauncherKt")
            .inheritIO().apply { environment() += mapOf("SHOT" to shot.path, "SHOT_FRAMES" to "30") }.start()
        assertTrue(run.waitFor(5, TimeUnit.MINUTES))
        assertEquals(0, run.exitValue())
        val image = ImageIO.read(shot)
        assertEquals(1280 to 720, image.width to image.height)
        // The yellow of "RACER" in the title, and a picture of many colours rather than a blank frame.
        val yellow = (60 until 500 step 4).count { x -> (170 until 250 step 4).any { y ->
            val rgb = image.getRGB(x, y); (rgb shr 16 and 255) > 200 && (rgb shr 8 and 255) > 170 && (rgb and 255) < 90 } }
        assertTrue("title not drawn: $yellow", yellow > 40)
        assertTrue((0 until 1280 step 8).flatMap { x -> (0 until 720 step 8).map { image.getRGB(x, it) } }.toSet().size > 200)
    }
}
