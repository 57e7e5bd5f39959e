/*
 * Draws the scrolling roadside world each frame with a single shader in a fixed order: fogless
 * hills, land pieces, props, corridor details, billboards, animated water, road, then a per-frame
 * batch of trees. Segments are 240 units long. The visible segment indices come from `distance`,
 * and each segment is offset with `u_shift = distance - index * 240`. The uniforms `u_scroll`,
 * `u_fogDensity`, `u_water`, `u_shift` and `u_cut` are state shared by every pass, so each pass
 * sets or resets the ones it changed before the next pass runs. `dispose` frees every mesh and
 * texture built here.
 */
package game

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.graphics.GL20
import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.graphics.glutils.ShaderProgram
import com.badlogic.gdx.utils.Disposable
import kotlin.math.floor
import kotlin.math.sin

/** The scrolling roadside world: hills, terrain pieces, corridor details,
 *  billboards, water, road and trees. */
class Scenery(photos: BoardGallery) : Disposable {
    val route = Route()
    private val pieces = route.names.associateWith(::load)
    private val corridor = loadCorridor(route, pieces)
    private val facades = mipmapped("world/corridor.png")
    private val rock = tiled(Texture(Gdx.files.internal("env/rock.jpg"), true))
    private val river = tiled(Texture(Gdx.files.internal("env/river.jpg"), true))
    val billboards = Billboards(photos, route)
    private val signs = mipmapped("env/signs.png")
    private val trees = mipmapped("env/trees.png")
    private val road = RoadSurface(route)
    private val hills = hillMesh()
    /**
     * Each quad takes 24 floats: four corners of x, y, z, packed colour, u and v.
     */
    private val quads = quadMesh(1500) // tree quads, rebuilt every frame
    private val quadData = FloatArray(1500 * 24)
    /**
     * Accumulated frame time that drives only the water scroll, added once per frame even when a
     * duel draws the scenery twice.
     */
    private var time = 0f
    private var frame = -1L

    fun draw(ground: ShaderProgram, distance: Float, fog: Float) {
        if (frame != Gdx.graphics.frameId) time += Gdx.graphics.deltaTime
        frame = Gdx.graphics.frameId
        // Example: distance 1000 gives floor(980/240) = 4 and floor(1740/240) = 7, so segments
        // 4..7 are drawn.
        val firstIndex = floor((distance - 20f) / 240f).toInt()
        val lastIndex = floor((distance + VIEW) / 240f).toInt()
        val range = firstIndex..lastIndex

        ground.setUniformf("u_scroll", 0f, 0f)
        signs.bind(0)
        ground.setUniformf("u_fogDensity", 0f) // hills are drawn without fog
        hills.render(ground, GL20.GL_TRIANGLES)
        ground.setUniformf("u_fogDensity", fog)
        rock.bind(0)
        eachPiece(range, distance, ground) { it.land.render(ground, GL20.GL_TRIANGLES) }
        signs.bind(0)
        eachPiece(range, distance, ground) { it.props.render(ground, GL20.GL_TRIANGLES) }
        facades.bind(0)
        for (index in range) {
            ground.setUniformf("u_shift", distance - index * 240f)
            // Kotlin `mod` takes the divisor's sign, so negative indices still wrap into the
            // corridor; index -1 with size 10 gives 9.
            corridor[index.mod(route.size)].details?.render(ground, GL20.GL_TRIANGLES)
        }
        billboards.draw(ground, distance, signs)
        river.bind(0)
        ground.setUniformf("u_water", 1f)
        // The x offset sways within ±0.05 while the y offset grows steadily with time.
        ground.setUniformf("u_scroll", sin(time * 0.2f) * 0.05f, time * 0.015f)
        eachPiece(range, distance, ground) { it.water?.render(ground, GL20.GL_TRIANGLES) }
        // Both resets matter: the road and the trees must not be drawn as water, and tree z values
        // are already shifted.
        ground.setUniformf("u_water", 0f)
        ground.setUniformf("u_shift", 0f)
        road.draw(ground, distance)
        drawTrees(ground, distance, range)
    }

    private fun eachPiece(range: IntRange, distance: Float, ground: ShaderProgram, draw: (Piece) -> Unit) {
        for (index in range) {
            ground.setUniformf("u_shift", distance - index * 240f)
            // Every segment index draws two pieces, one named by the route's left side and one by
            // its right.
            draw(pieces.getValue(route.left(index)))
            draw(pieces.getValue(route.right(index)))
        }
    }

    /** Batches the visible trees of the drawn segments into one quad mesh,
     *  leaving out trees that stand in front of a nearby billboard. */
    private fun drawTrees(ground: ShaderProgram, distance: Float, range: IntRange) {
        val layout = billboards.layout
        var count = 0
        // Billboard slots that can be near the visible trees.
        val taken =
            if (billboards.ids.isEmpty()) IntRange.EMPTY
            else layout.firstAfter(distance - 20f) until layout.firstAfter(distance + TREE_RANGE + 36f)
        for (index in range) {
            spots@ for (tree in corridor[index.mod(route.size)].trees) {
                // Depth of the tree relative to the viewer; only trees between -TREE_RANGE and 12
                // are kept.
                val ahead = tree.z + distance - index * 240f
                if (ahead > 12f || ahead < -TREE_RANGE) continue
                // Caps the batch at the capacity of `quadData`.
                if (count == TREES) break
                var slot = taken.first
                while (slot <= taken.last) {
                    val side = signSide(slot)
                    // Multiplying by the slot's side makes x positive for trees on the same side
                    // as that billboard, so one test serves both sides.
                    val x = tree.x * side
                    if (x > 0f && x < (if (side < 0) 7.35f else 19.65f) + 16f) {
                        val columnZ = distance - ahead - layout[slot]
                        // A tree inside the billboard's lateral band and within -36..7 of its z is
                        // dropped entirely.
                        if (columnZ in -36f..7f) continue@spots
                    }
                    slot++
                }
                val height = TREE_HEIGHT[tree.kind] * tree.size
                // Quads are half as wide as they are tall; kind 0 at size 1 is 17.68 high and 8.84
                // wide.
                val half = height / 4f
                // Each kind takes one quarter-width column of the atlas; kind 3 spans u 0.75..1.0.
                val u0 = tree.kind * 0.25f
                for (corner in 0..3) {
                    // The corners run bottom-left, bottom-right, top-right, top-left.
                    val right = corner == 1 || corner == 2
                    val bottom = corner < 2
                    var o = count * 24 + corner * 6
                    quadData[o++] = tree.x + if (right) half else -half
                    quadData[o++] = tree.y + if (bottom) 0f else height
                    quadData[o++] = ahead
                    quadData[o++] = TREE_TINT
                    quadData[o++] = u0 + if (right) 0.25f else 0f
                    quadData[o] = if (bottom) 1f else 0f
                }
                count++
            }
        }
        // Only the filled part of the buffer is uploaded, and six indices per quad are rendered.
        quads.setVertices(quadData, 0, count * 24)
        trees.bind(0)
        ground.setUniformf("u_scroll", 0f, 0f)
        // `u_cut` is non-zero only during the tree pass.
        ground.setUniformf("u_cut", 0.45f)
        quads.render(ground, GL20.GL_TRIANGLES, 0, count * 6)
        ground.setUniformf("u_cut", 0f)
    }

    override fun dispose() {
        // `listOfNotNull` skips the water mesh of pieces that have none.
        for (piece in pieces.values) listOfNotNull(piece.land, piece.props, piece.water).forEach { it.dispose() }
        for (section in corridor) section.details?.dispose()
        listOf(rock, river, facades, signs, billboards, trees, road, hills, quads).forEach { it.dispose() }
    }
}
