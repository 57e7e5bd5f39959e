/*
 * Draws the game's 2D interface on a fixed 1280×720 canvas through one shared SpriteBatch. Call
 * begin first, then any of the drawing helpers, then end. Solid shapes reuse a single 1×1 white
 * texture that is tinted by the batch colour or by per-vertex colours. Fonts are built once when
 * the Ui is created, and image textures are loaded on first use and kept. Interactive helpers pass
 * hit areas to the optional pointer, which decides whether each area is highlighted. Every helper
 * that tints the batch sets it back to white afterwards.
 */
package game

import com.badlogic.gdx.Application
import com.badlogic.gdx.Gdx
import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.GL20
import com.badlogic.gdx.graphics.Pixmap
import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.graphics.g2d.BitmapFont
import com.badlogic.gdx.graphics.g2d.GlyphLayout
import com.badlogic.gdx.graphics.g2d.SpriteBatch
import com.badlogic.gdx.graphics.g2d.freetype.FreeTypeFontGenerator
import com.badlogic.gdx.utils.Align

/**
 * begin maps this rectangle onto the whole back buffer, so all coordinates below are canvas units
 * with y rising from the bottom, whatever the window size.
 */
const val UI_W = 1280f
const val UI_H = 720f

// Fonts are rasterised this many times larger than their nominal size, then scaled back down.
private const val SHARPNESS = 1.5f

class Ui(val batch: SpriteBatch) {

    /**
     * While this is null, target neither registers areas nor draws highlights.
     */
    internal var pointer: MenuPointer? = null

    // Browser builds name keyboard keys; other backends name controller buttons.
    val web = Gdx.app.type == Application.ApplicationType.WebGL
    val selectKey = if (web) "ENTER" else "OK"
    val backKey = if (web) "ESC" else "BACK"
    val arrows = if (web) "ARROWS" else "D-PAD"

    /**
     * Keyed by the full file path, so icon and artwork share one cache.
     */
    private val icons = HashMap<String, Texture>()

    /**
     * For example, small at 21 is rasterised at (21 × 1.5).toInt() = 31 px and drawn at scale
     * 1/1.5, which is about 20.7 px.
     */
    val small = font("Barlow-SemiBold", 21)
    val tag = font("Barlow-Bold", 17)
    val body = font("Barlow-Bold", 25)
    val action = font("BarlowCondensed-BoldItalic", 35)
    val title = font("BarlowCondensed-BlackItalic", 64)
    val huge = font("BarlowCondensed-BlackItalic", 116)

    private val glyph = GlyphLayout()
    /**
     * A single white texel; tinting it gives any solid colour.
     */
    private val overlay: Texture

    init {
        val pixmap = Pixmap(1, 1, Pixmap.Format.RGBA8888)
        pixmap.setColor(Color.WHITE)
        pixmap.fill()
        overlay = Texture(pixmap)
        pixmap.dispose()
    }

    fun begin() {
        // The viewport covers the full back buffer and depth testing is off, so the UI draws over
        // whatever was rendered before it; texture unit 0 is selected in case earlier rendering
        // left another unit active.
        Gdx.gl.glViewport(0, 0, Gdx.graphics.backBufferWidth, Gdx.graphics.backBufferHeight)
        Gdx.gl.glDisable(GL20.GL_DEPTH_TEST)
        Gdx.gl.glActiveTexture(GL20.GL_TEXTURE0)
        batch.projectionMatrix.setToOrtho2D(0f, 0f, UI_W, UI_H)
        batch.enableBlending()
        // Starts from white so that no tint left over from earlier drawing carries into this pass.
        batch.setColor(Ink.white)
        batch.begin()
    }

    fun end() = batch.end()

    private fun font(file: String, size: Int): BitmapFont {
        val generator = FreeTypeFontGenerator(Gdx.files.internal("fonts/$file.ttf"))
        val param = FreeTypeFontGenerator.FreeTypeFontParameter()
        param.size = (size * SHARPNESS).toInt()
        param.minFilter = Texture.TextureFilter.Linear
        param.magFilter = Texture.TextureFilter.Linear
        // Only printable ASCII and © get glyphs; any other character has nothing to draw.
        param.characters = ((32..126).map { it.toChar() }.joinToString("")) + "©"
        val font = generator.generateFont(param)
        generator.dispose()
        font.data.setScale(1f / SHARPNESS)
        // Lets scaled, fractionally placed text move smoothly instead of snapping to whole pixels.
        font.setUseIntegerPositions(false)
        return font
    }

    /**
     * Measures at the font's current scale, using the layout that text also uses.
     */
    fun width(font: BitmapFont, text: String): Float {
        glyph.setText(font, text)
        return glyph.width
    }

    // Draws text vertically centred on y; align is an Align constant (left, center or right).
    fun text(
        font: BitmapFont,
        text: String,
        x: Float,
        y: Float,
        color: Color = Ink.white,
        align: Int = Align.left,
        scaleX: Float = 1f,
        scaleY: Float = scaleX,
    ) {
        // The extra scales multiply the font's base scale of 1/SHARPNESS and are undone at the
        // end; scaleX 2 gives 2/1.5 while drawing.
        val old = Pair(font.data.scaleX, font.data.scaleY)
        font.data.setScale(old.first * scaleX, old.second * scaleY)
        // The layout is always left-aligned with no wrapping, and alignment is applied by hand
        // below by moving the start x.
        glyph.setText(font, text, color, 0f, Align.left, false)
        val left = when (align) {
            Align.center -> glyph.width / 2f
            Align.right -> glyph.width
            else -> 0f
        }
        // BitmapFont places y at the top of the capitals, so raising y by half the cap height
        // centres the capitals on y. capHeight is read while the temporary scale is still set.
        font.draw(batch, glyph, x - left, y + font.capHeight / 2f)
        font.data.setScale(old.first, old.second)
    }

    fun rect(x: Float, y: Float, w: Float, h: Float, color: Color) {
        batch.setColor(color)
        batch.draw(overlay, x, y, w, h)
        batch.setColor(Ink.white)
    }

    // A skewed quad; the colour runs from color to end left to right, or bottom to top when vertical.
    fun band(x: Float, y: Float, w: Float, h: Float, color: Color, skew: Float = h * 0.21f, end: Color = color, vertical: Boolean = false) {
        // Four vertices of five floats each (x, y, packed colour, u, v), ordered bottom-left,
        // top-left, top-right, bottom-right. The top edge is shifted right by skew; with the
        // default skew, h = 58 gives about 12.2. UV 0,0 samples the overlay's one white texel.
        val startPacked = color.toFloatBits()
        val endPacked = end.toFloatBits()
        val vertices = floatArrayOf(
            x, y, startPacked, 0f, 0f,
            x + skew, y + h, if (vertical) endPacked else startPacked, 0f, 0f,
            x + skew + w, y + h, endPacked, 0f, 0f,
            x + w, y, if (vertical) startPacked else endPacked, 0f, 0f,
        )
        // The last argument is the float count, 20, which is one quad.
        batch.draw(overlay, vertices, 0, vertices.size)
    }

    fun icon(name: String, x: Float, y: Float, size: Float, color: Color = Ink.white) {
        artwork("icons/$name.png", x, y, size, size, color)
    }

    // Draws an image centred on (x, y); textures are loaded on first use and cached by path.
    fun artwork(name: String, x: Float, y: Float, w: Float, h: Float, color: Color = Ink.white) {
        // Loaded with mipmaps and a mipmapped minifying filter, so images drawn smaller than their
        // file size stay smooth.
        val tex = icons.getOrPut(name) { Texture(Gdx.files.internal(name), true).apply { setFilter(Texture.TextureFilter.MipMapLinearLinear, Texture.TextureFilter.Linear) } }
        batch.setColor(color)
        batch.draw(tex, x - w / 2f, y - h / 2f, w, h)
        batch.setColor(Ink.white)
    }

    // Draws an icon and label badge ending at right; returns where the next badge to the left should end.
    fun badge(icon: String, label: String, right: Float, y: Float, tint: Color = Ink.yellow): Float {
        // The 76 leaves room for the icon and padding. A 100-wide label gives tab 176, x = right −
        // 176, and the next badge ends at x − 14.
        val tab = width(body, label) + 76f
        val x = right - tab
        band(x - 5f, y - 22f, tab, 44f, Ink.shade)
        icon(icon, x + 27f, y, 24f, tint)
        text(body, label, right - 17f, y, Ink.white, Align.right)
        return x - 14f
    }

    // Registers a clickable area with the menu pointer and highlights it when the pointer reports it.
    fun target(x: Float, y: Float, w: Float, h: Float, select: () -> Unit) {
        // Copied to a local so the mutable property can be smart-cast after the null check.
        val pointer = pointer
        if (pointer != null && pointer.add(x, y, w, h, select)) {
            rect(x, y, w, h, Ink.line)
            rect(x, y, w, 3f, Ink.yellow)
        }
    }

    // A vertical menu; the focused entry is drawn on a yellow band and shifted by slide.
    fun buttons(
        items: List<Button>,
        focus: Int,
        x: Float,
        top: Float,
        spacing: Float = 68f,
        slide: Float = 0f,
        select: (Int) -> Unit,
    ) {
        items.forEachIndexed { i, button ->
            val y = top - i * spacing
            val lit = i == focus
            val tone = if (lit) Ink.black else Ink.white
            val shift = if (lit) slide else 0f
            val lx = x + shift
            // Band length is the label width plus 128, but never less than 318. It is only needed
            // when the entry is lit or click targets are registered, and is otherwise left at 0.
            val long = if (lit || web) maxOf(318f, width(action, button.label.uppercase()) + 128f) else 0f
            if (lit) {
                band(lx, y - 29f, long, 58f, Ink.yellow)
                band(lx + long + 5f, y - 29f, 6f, 58f, Ink.yellow)
                icon("chevron-right", lx + long - 27f, y, 28f, tone)
            }
            icon(button.icon, lx + 39f, y, 29f, tone)
            text(action, button.label.uppercase(), lx + 72f, y, tone)
            // Only browser builds register click areas here. Each area starts at the unshifted x
            // and is 18 wider than the band.
            if (web) target(x, y - 30f, long + 18f, 60f) { select(i) }
        }
    }

    fun backButton(label: String, back: () -> Unit) {
        // The target is 164 wide against a 154 band, which covers the skewed top edge (default
        // skew 48 × 0.21 ≈ 10).
        band(54f, 16f, 154f, 48f, Ink.line)
        icon("arrow-left", 82f, 40f, 24f, Ink.yellow)
        text(small, label, 110f, 40f)
        target(54f, 16f, 164f, 48f, back)
    }

    // Page counter centred at (x, y) with previous/next arrows that wrap around; draws nothing for a single page.
    fun pageButtons(x: Float, y: Float, page: Int, pages: Int, select: (Int) -> Unit) {
        // The early return also keeps mod below from ever being given zero.
        if (pages <= 1) return
        text(small, "${page + 1} / $pages", x, y, Ink.white, Align.center)
        for (d in listOf(-1, 1)) {
            val bx = x + d * 82f
            band(bx - 28f, y - 23f, 46f, 46f, Ink.line)
            icon(if (d < 0) "chevron-left" else "chevron-right", bx, y, 27f, Ink.yellow)
            // mod with a positive divisor is never negative, so page 0 going back with 5 pages
            // gives 4, and page 4 going forward gives 0.
            target(bx - 28f, y - 23f, 56f, 46f) { select((page + d).mod(pages)) }
        }
    }

    fun footer(hints: String, right: String = "NH 66    /    THONDAYAD TO THALAPPARA") {
        // A 1-unit rule across the canvas with 54-unit margins on both sides, sitting above the
        // hint line.
        rect(54f, 78f, UI_W - 108f, 1f, Ink.line)
        text(tag, hints, 56f, 45f, Ink.white)
        text(tag, right, UI_W - 56f, 45f, Ink.soft, Align.right)
    }
}
