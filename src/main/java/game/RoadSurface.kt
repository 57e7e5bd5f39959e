/*
 * Draws the road each frame with one shader in three passes: textured asphalt for both
 * carriageways, shaded barriers with curb stripes, then blended lane paint. Meshes and textures
 * are built once at construction and never change, and motion comes from the u_scroll uniform,
 * which is the travelled distance modulo each texture's period. draw alters the depth mask,
 * blending, polygon offset and several uniforms, and resets all of them before it returns.
 */
package game

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.GL20
import com.badlogic.gdx.graphics.Mesh
import com.badlogic.gdx.graphics.Pixmap
import com.badlogic.gdx.graphics.Pixmap.Blending.None
import com.badlogic.gdx.graphics.Pixmap.Format.RGBA8888
import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.graphics.glutils.ShaderProgram
import com.badlogic.gdx.math.Vector2
import com.badlogic.gdx.utils.Disposable

/** Asphalt, lane paint, curb stripes and roadside barriers. */
internal class RoadSurface(private val route: Route) : Disposable {
    private val asphalt = tiled(Texture(Gdx.files.internal("env/road.jpg"), true))
    /**
     * Dashes paint DASH/REPEAT = 4.5/12 of each period, which is 96 of the texture's 256 rows.
     */
    private val dash = lineTexture(DASH, REPEAT)
    private val solid = lineTexture(REPEAT, REPEAT)
    private val stripes = stripeTexture()
    private val ours = strip(ROAD_LEFT, MEDIAN - 0.3f, 0f, 0f, 1f, REPEAT)
    private val theirs = strip(MEDIAN + 0.3f, ONCOMING_RIGHT, 0f, 1f, 0f, REPEAT)
    /**
     * Edge lines sit 1.75 m beyond the outer lanes of each carriageway and are 0.22 m wide.
     */
    private val edges = listOf(laneX(0) - 1.75f, laneX(2) + 1.75f,
        oncomingX(0) - 1.75f, oncomingX(2) + 1.75f).map { line(it, 0.22f) }
    private val dividers = (1..2).flatMap {
        listOf(laneX(it) - 1.75f, oncomingX(it) - 1.75f)
    }.map { line(it, 0.16f) }
    /**
     * Each position gets one ribbon per segment of the 8-point BARRIER profile, so seven ribbons
     * per barrier.
     */
    private val barriers = listOf(ROAD_LEFT - 0.3f, MEDIAN, ONCOMING_RIGHT + 0.3f).flatMap { barrier(it) }

    fun draw(ground: ShaderProgram, distance: Float) {
        asphalt.bind(0)
        // This is the fraction of a period travelled: a distance of 30 gives 30/12 = 2.5, so the
        // scroll is 0.5.
        val scroll = distance / REPEAT % 1f
        ground.setUniformf("u_scroll", 0f, scroll)
        ground.setUniformf("u_asphalt", 1f)
        ours.render(ground, GL20.GL_TRIANGLES)
        theirs.render(ground, GL20.GL_TRIANGLES)

        ground.setUniformf("u_asphalt", 0f)
        stripes.bind(0)
        ground.setUniformf("u_scroll", 0f, distance / STRIPE % 1f)
        route.bindCurbs(ground, distance)
        barriers.forEach { it.render(ground, GL20.GL_TRIANGLES) }
        // The curb spans are zeroed so that the paint passes below don't pick up the barrier
        // pass's spans.
        ground.setUniformf("u_curbs", 0f, 0f, 0f, 0f)

        ground.setUniformf("u_scroll", 0f, scroll)
        // A negative offset pulls the paint toward the camera so it wins the depth test against
        // the coplanar asphalt, and with depth writes off the transparent texels don't block later
        // draws.
        Gdx.gl.glEnable(GL20.GL_POLYGON_OFFSET_FILL)
        Gdx.gl.glPolygonOffset(-1f, -2f)
        Gdx.gl.glEnable(GL20.GL_BLEND)
        Gdx.gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA)
        Gdx.gl.glDepthMask(false)
        dash.bind(0)
        dividers.forEach { it.render(ground, GL20.GL_TRIANGLES) }
        solid.bind(0)
        edges.forEach { it.render(ground, GL20.GL_TRIANGLES) }
        ground.setUniformf("u_scroll", 0f, 0f)
        Gdx.gl.glDepthMask(true)
        Gdx.gl.glDisable(GL20.GL_BLEND)
        Gdx.gl.glDisable(GL20.GL_POLYGON_OFFSET_FILL)
    }

    /**
     * The half-width is the larger of the given width and -z × 0.0014, so a 0.16 m line starts
     * widening past about 114 m, and at z = -200 it is 0.28 m wide.
     */
    private fun line(x: Float, width: Float) = ribbon(PAINT, { z ->
        val half = maxOf(width, -z * 0.0014f) / 2
        floatArrayOf(x - half, 0f, 0f, -z / REPEAT)
    }, { z ->
        val half = maxOf(width, -z * 0.0014f) / 2
        floatArrayOf(x + half, 0f, 0f, -z / REPEAT)
    })

    private fun barrier(x: Float) = (1 until BARRIER.size).map { i ->
        val near = BARRIER[i - 1]
        val far = BARRIER[i]
        val normal = Vector2(-(far.y - near.y), far.x - near.x)
        // This is the normalised dot product with (-0.55, 0.8), clamped at zero; the flat top
        // segment has normal (0, 0.15), so lit is 0.8 and light is 0.62 + 0.8 × 0.38 ≈ 0.92.
        val lit = ((-0.55f * normal.x + 0.8f * normal.y) / normal.len()).coerceAtLeast(0f)
        val light = 0.62f + lit * 0.38f
        ribbon(Color(light, light, light * 0.98f, 1f),
            { z -> floatArrayOf(x + near.x, near.y, 0.5f, -z / STRIPE) },
            { z -> floatArrayOf(x + far.x, far.y, 0.5f, -z / STRIPE) })
    }

    /**
     * The strip starts as transparent white, and opaque white then covers the first painted/repeat
     * of its rows; blending is off, so those rows overwrite the alpha instead of mixing with it.
     */
    private fun lineTexture(painted: Float, repeat: Float): Texture {
        val pixmap = Pixmap(2, 256, RGBA8888)
        pixmap.setColor(1f, 1f, 1f, 0f)
        pixmap.fill()
        pixmap.setBlending(None)
        pixmap.setColor(Color.WHITE)
        pixmap.fillRectangle(0, 0, 2, (256f * painted / repeat).toInt())
        val texture = tiled(Texture(pixmap, true))
        pixmap.dispose()
        return texture
    }

    // Alternating light and dark curb stripes.
    private fun stripeTexture(): Texture {
        val pixmap = Pixmap(2, 64, RGBA8888)
        pixmap.setColor(0.95f, 0.95f, 0.93f, 1f)
        pixmap.fill()
        pixmap.setColor(0.09f, 0.09f, 0.1f, 1f)
        pixmap.fillRectangle(0, 32, 2, 32)
        val texture = tiled(Texture(pixmap, true))
        pixmap.dispose()
        return texture
    }

    override fun dispose() {
        (listOf(asphalt, dash, solid, stripes, ours, theirs) + edges + dividers +
                barriers).forEach(Disposable::dispose)
    }
}

/*
 * Holds the shared road constants for RoadSurface: the paint colour, the dash and period lengths
 * in metres, and the barrier cross-section that becomes one ribbon per segment.
 */

/**
 * This near-white, slightly warm colour tints every lane and edge line.
 */
internal val PAINT = Color(0.97f, 0.97f, 0.94f, 1f)

internal const val DASH = 4.5f        // painted length of each dash in metres
internal const val REPEAT = 12f // texture period along +z in metres
private const val SHOULDER = 1.5f   // shoulder width in metres
internal const val STRIPE = 2f        // metres per curb stripe period

// Barrier cross-section: x is lateral offset, y is height, in metres.
internal val BARRIER = listOf(Vector2(-0.3f, -.02f), Vector2(-.24f, .08f), Vector2(-.12f, .33f),
    Vector2(-.075f, .85f), Vector2(.075f, .85f), Vector2(.12f, .33f),
    Vector2(.24f, .08f), Vector2(.3f, -.02f))
