/*
 * Runs the game: while a Startup is present, each render advances it, and once it yields an App
 * the game wires input, optionally tweaks the profile for a screenshot and picks the first view by
 * name. After that, each frame polls the pads, runs the current view and keeps whatever view it
 * returns, with pointer calls around the frame. Lifecycle callbacks check the lateinit fields, so
 * they do nothing before loading ends. In screenshot mode time advances in fixed steps, and the
 * back buffer is saved as a PNG after a frame count, then the app exits.
 */
package game

import com.badlogic.gdx.ApplicationAdapter
import com.badlogic.gdx.Gdx
import com.badlogic.gdx.Input
import com.badlogic.gdx.InputMultiplexer
import com.badlogic.gdx.graphics.Pixmap
import com.badlogic.gdx.graphics.PixmapIO
import java.io.File

/**
 * Shows the startup splash until the app is ready, then runs the current view.
 */
class RacerGame private constructor(
    private val gallery: () -> BoardGallery,
    private val shotPath: String?,
    private val shotView: String,
    private val shotFrames: Int,
    private val pointer: MenuPointer?,
) : ApplicationAdapter() {

    /** Billboard photos come from [photoDir]; with [shotPath] set, a screenshot
     * of [shotView] is saved after [shotFrames] frames and the app exits. */
    constructor(
        shotPath: String? = null, shotView: String = "home", shotFrames: Int = 420,
        photoDir: File = File(System.getProperty("user.home"), ".traffic-racer/billboards"),
    ) : this({ BoardPhotos(photoDir) }, shotPath, shotView, shotFrames, null)

    /** Takes a ready gallery and a menu pointer from the caller. */
    constructor(photos: BoardGallery, pointer: MenuPointer) :
            this({ photos }, null, "home", 420, pointer)

    private lateinit var app: App
    /**
     * Counted only in screenshot mode, by both the splash check and the view check.
     */
    private var frame = 0
    private lateinit var view: View
    /**
     * Non-null only while loading; render treats its presence as the loading phase.
     */
    private var startup: Startup? = null

    override fun create() {
        // Keeps the Android back key inside the app instead of passing it to the system.
        Gdx.input.setCatchKey(Input.Keys.BACK, true)
        startup = Startup(gallery)
    }

    /** Wires input for the loaded app and opens the view named by shotView. */
    private fun openGame(ready: App) {
        app = ready
        app.ui.pointer = pointer
        // With a pointer, it sees input before the pads.
        Gdx.input.inputProcessor = if (pointer == null) app.pads
            else InputMultiplexer(pointer, app.pads)
        if (shotPath != null) fitForShot()
        view = when (shotView) {
            "race" -> RaceView(app, Mode.Endless)
            "duel" -> RaceView(app, Mode.Duel)
            "mission" -> RaceView(app, Mode.Job(1))
            "win" -> ResultView(
                app, Mode.Job(0), RaceView(app, Mode.Job(0)).drivers,
                Outcome("Mission complete", true),
            )
            "result" -> ResultView(app, Mode.Endless, listOf(previewDriver(app)), Outcome.CRASHED)
            "garage" -> GarageView(
                app, System.getenv("GROUP")?.let { Group.valueOf(it) },
                System.getenv("ROW")?.toInt() ?: 0,
            )
            "missions" -> MissionsView(app)
            "pause" -> PauseView(app, RaceView(app, Mode.Endless))
            "pad" -> ControllerView(app)
            "model" -> ModelView(app, System.getenv("FILE"))
            "world" -> WorldView(app)
            "billboards" -> BillboardView(app)
            "banner" -> HomeView(app, banner = true)
            else -> HomeView(app)
        }
    }

    /** Applies SHOW_CAR and the FIT list of part=option pairs to the profile;
     * parts without a matching option get their standard one. */
    private fun fitForShot() {
        System.getenv("SHOW_CAR")?.let { app.profile.car = it }
        if (System.getenv("FIT") == null) return
        // Entries without '=' are dropped, and a repeated key keeps its last value; for example
        // "A=b,c,A=d" gives {A: d}.
        val fit = System.getenv("FIT").split(",").filter { it.contains("=") }
            .associate { it.substringBefore("=") to it.substringAfter("=") }
        Part.entries.forEach { part ->
            app.profile.use(
                part, part.options.firstOrNull { it.id == fit[part.name] } ?: part.standard)
        }
    }

    override fun pause() {
        // Before loading ends there is no view or app to pause.
        if (!::view.isInitialized) return
        pointer?.clear()
        (view as? BillboardView)?.stop()
        // On the web a running race is swapped for the pause screen.
        if (app.ui.web) (view as? RaceView)?.let { view = PauseView(app, it) }
        app.sounds.engineOff()
        app.scene.billboards.clearTextures()
    }

    override fun resume() {
        if (::view.isInitialized) (view as? BillboardView)?.start()
    }

    override fun dispose() {
        startup?.dispose()
        if (::app.isInitialized) app.sounds.dispose()
        if (::view.isInitialized) (view as? BillboardView)?.stop()
    }

    override fun render() {
        startup?.let {
            val ready = it.advance()
            // While loading, the capture frame is clamped to 1..5, so shotFrames 420 captures on
            // the fifth splash frame.
            if (shotPath != null && shotView == "splash" && ++frame ==
                shotFrames.coerceIn(1, 5)) capture(shotPath)
            if (ready == null) return
            // The Startup is disposed and cleared before openGame, so the next render takes the
            // view path.
            it.dispose(); startup = null
            openGame(ready)
            return
        }
        // Tells the pads whether the current view is the garage or the billboard view.
        app.pads.poll(view is GarageView || view is BillboardView)
        pointer?.beginFrame()
        // In screenshot mode each frame is 1/60 s, so 420 frames always simulate 7 seconds
        // whatever the real frame rate.
        val next = view.frame(if (shotPath != null) 1f / 60f else Gdx.graphics.deltaTime)
        // Compared by identity, so a view that returns itself keeps the pointer state and any new
        // view clears it.
        if (next !== view) {
            pointer?.clear()
        }
        pointer?.endFrame()
        view = next
        if (shotPath != null && ++frame == shotFrames) capture(shotPath)
    }

    private fun capture(path: String) {
        val shot = Pixmap.createFromFrameBuffer(
            0, 0, Gdx.graphics.backBufferWidth, Gdx.graphics.backBufferHeight)
        // Compression level 6, with the image flipped vertically, since framebuffer rows start at
        // the bottom; the pixmap is freed right after writing.
        PixmapIO.writePNG(Gdx.files.absolute(path), shot, 6, true); shot.dispose()
        Gdx.app.exit()
    }
}

/*
 * Builds a driver for previewing the profile's car, using its performance, its model size and its
 * look.
 */

/** Driver with the profile's car and look, starting from the START value
 * (0 when unset or not a number). */
internal fun previewDriver(app: App): RoadScene.Driver {
    val model = app.model(carSpec(app.profile.car))
    val race = Race(app.profile.performance(), model.width, model.length, 7, true,
        start = System.getenv("START")?.toFloatOrNull() ?: 0f)
    return RoadScene.Driver(race, model, app.profile.look())
}
