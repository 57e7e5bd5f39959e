package game

import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Test
import java.awt.image.BufferedImage
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.nio.file.Files
import java.util.concurrent.TimeUnit
import javax.imageio.ImageIO

/**
 * The browser version as a player starts it: built by the web module, served on 127.0.0.1 and
 * driven in headless Chromium by src/test/js/browser.mjs (puppeteer-core from package.json).
 */
class BrowserTest {
    companion object {
        private lateinit var server: Process
        private var port = 0

        /** Runs a command to its end; its output goes to a log whose tail a failure shows. */
        private fun run(vararg command: String) {
            val log = Files.createTempFile("browser", ".log").toFile()
            val process = ProcessBuilder(*command).redirectErrorStream(true).redirectOutput(log).start()
            check(process.waitFor(15, TimeUnit.MINUTES) && process.exitValue() == 0) {
                "${command.joinToString(" ")} failed:\n" + log.readText().takeLast(3000)
            }
        }

        @BeforeClass @JvmStatic fun buildAndServe() {
            run("mvn", "-B", "-q", "-f", "web/pom.xml", "package")
            port = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }
            server = ProcessBuilder("python3", "-m", "http.server", "$port", "--bind", "127.0.0.1")
                .directory(File("web/target/web/webapp")).redirectOutput(ProcessBuilder.Redirect.DISCARD)
                .redirectError(ProcessBuilder.Redirect.DISCARD).start()
        }

        @AfterClass @JvmStatic fun stopServing() = server.destroy()
    }

    private fun chromium(scenario: String, vararg args: String) =
        run("node", "src/test/js/browser.mjs", "http://127.0.0.1:$port/", scenario, *args)

    @Test fun aHomeButtonOpensItsScreen() = chromium("home")

    @Test fun aPhotoChosenFromFilesIsKeptUntilRemoved() {
        val image = BufferedImage(600, 300, BufferedImage.TYPE_INT_RGB)
        image.graphics.apply { color = java.awt.Color.MAGENTA; fillRect(0, 0, 600, 300) }
        val file = Files.createTempFile("photo", ".png").toFile()
        ImageIO.write(image, "png", file)
        chromium("photos", file.path)
    }
}
