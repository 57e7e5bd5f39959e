package game

import com.badlogic.gdx.Input.Keys
import java.nio.file.Files

/** The game as RacerGame joins it: Startup's App with a profile of its own, real views, keys through Pads. */
object Play {
    /** The folder of the gallery the scene's boards show. */
    val folder: java.io.File = Files.createTempDirectory("photos").toFile()
    val photos = BoardPhotos(folder)

    private val loaded: App by lazy {
        Desktop.gl {
            val startup = Startup { photos }
            var app: App? = null
            while (app == null) app = startup.advance()
            startup.dispose()
            app
        }
    }

    fun app(profile: String = "test-${System.nanoTime()}") = App(loaded.ui, loaded.scene, Profile(profile))

    /** One frame as RacerGame.render runs it, with [keys] pressed since the last one. */
    private fun App.frame(view: View, keys: List<Int>, dt: Float): View {
        keys.forEach { pads.keyDown(it) }
        pads.poll(view is GarageView || view is BillboardView)
        return view.frame(dt)
    }

    /** One frame per key, then [idle] frames without keys. */
    fun App.press(view: View, vararg keys: Int, idle: Int = 0, dt: Float = 1 / 60f): View = Desktop.gl {
        var v = view
        for (key in keys) v = frame(v, listOf(key), dt)
        repeat(idle) { v = frame(v, emptyList(), dt) }
        v
    }

    /** Frames of [dt] with [held] keys down until [done], at most [limit] of them. */
    fun App.run(view: View, vararg held: Int, dt: Float = 0.2f, limit: Int = 400, done: (View) -> Boolean): View =
        Desktop.gl {
            var v = view
            var left = limit
            while (!done(v) && left-- > 0) v = frame(v, held.toList(), dt)
            v
        }

    const val OK = Keys.ENTER
    const val BACK = Keys.ESCAPE
}
