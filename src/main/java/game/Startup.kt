/*
 * Drives startup as a staged sequence in which each advance call builds one service and then
 * repaints the splash. The repaint shows the artwork and, once the UI exists, a banner whose bar
 * shows the stage. Services sit in lateinit fields until the last stage hands them to App.
 */
package game

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.graphics.GL20
import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.graphics.g2d.SpriteBatch
import com.badlogic.gdx.utils.Align
import com.badlogic.gdx.utils.Disposable
import com.badlogic.gdx.utils.ScreenUtils
import kotlin.math.min

/**
 * Splash screen + staged asset loading. The frame is the painted loading banner, and a progress bar moves across
 * it as each service becomes ready.
 */
class Startup(private val gallery: () -> BoardGallery) : Disposable {
	private val batch = SpriteBatch()
	private val artwork = Texture(Gdx.files.internal("splash.jpg")).apply {
		setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear)
	}
	private lateinit var ui: Ui
	private lateinit var cars: CarRenderer
	private lateinit var scene: RoadScene
	private var stage = 0

	/**
	 * Each call builds one stage, redraws with that stage's number, then increments. The fifth
	 * call (stage 4) returns the App, and any later call builds another.
	 */
	fun advance(): App? {
		var finished: App? = null
		when (stage) {
			0 -> {}
			1 -> ui = Ui(batch)
			2 -> cars = CarRenderer()
			3 -> scene = RoadScene(batch, cars, gallery())
			else -> finished = App(ui, scene)
		}
		draw()
		stage++
		return finished
	}

	private fun draw() {
		val width = Gdx.graphics.backBufferWidth
		val height = Gdx.graphics.backBufferHeight
		val sw = width.toFloat(); val sh = height.toFloat()
		// Letterboxes the 1280x720 artwork: at 1920x1200 the scale is 1.5, giving a 1920x1080
		// image drawn 60 pixels up.
		val scale = min(sw / 1280f, sh / 720f)
		ScreenUtils.clear(Ink.black)
		Gdx.gl.glViewport(0, 0, width, height)
		Gdx.gl.glActiveTexture(GL20.GL_TEXTURE0)
		Gdx.gl.glDisable(GL20.GL_DEPTH_TEST)
		batch.projectionMatrix.setToOrtho2D(0f, 0f, sw, sh)
		batch.begin()
		batch.draw(artwork, (sw - 1280f * scale) / 2f, (sh - 720f * scale) / 2f, 1280f * scale, 720f * scale)
		batch.end()
		// At stage 0 ui is still uninitialised, so only the artwork is drawn.
		if (stage == 0) return
		val u = ui
		u.begin()
		// Loading banner with a progress bar for the current stage.
		u.band(0f, 0f, UI_W, 158f, Ink.panel, 0f, Ink.clear, true)
		for (index in 0..2) {
			val left = 56f + index * 10f
			u.band(left, 67f, 6f, 23f, if (index == 2) Ink.hot else Ink.yellow)
		}
		u.text(u.action, "LOADING", 98f, 79f, scaleX = 0.82f)
		u.text(u.small, "NH 66    /    THONDAYAD TO THALAPPARA", 1224f, 79f, Ink.soft, Align.right)
		u.band(56f, 42f, 1168f, 7f, Ink.line)
		// Grows a quarter per stage: 292 at stage 1, the full 1168 at stage 4.
		u.band(56f, 42f, 1168f * stage / 4f, 7f, Ink.yellow)
		u.end()
	}

	override fun dispose() = artwork.dispose()
}
