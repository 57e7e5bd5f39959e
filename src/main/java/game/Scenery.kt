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
import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.GL20
import com.badlogic.gdx.graphics.Mesh
import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.graphics.glutils.ShaderProgram
import com.badlogic.gdx.math.Vector3
import com.badlogic.gdx.utils.Disposable
import com.badlogic.gdx.utils.JsonReader
import java.nio.ByteBuffer
import java.nio.ByteOrder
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
    private val quads = quadMesh(TREES) // tree quads, rebuilt every frame
    private val quadData = FloatArray(TREES * 24)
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
        val firstIndex = floor((distance - 20f) / PIECE).toInt()
        val lastIndex = floor((distance + VIEW) / PIECE).toInt()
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
            ground.setUniformf("u_shift", distance - index * PIECE)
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
            ground.setUniformf("u_shift", distance - index * PIECE)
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
                val ahead = tree.z + distance - index * PIECE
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

/*
 * Builds the static scenery data used by `Scenery`: terrain pieces from chunk files, corridor
 * sections from one binary file, a procedural hill ridge and the shared constants. Both loaders
 * read little-endian buffers strictly in sequence, so the order of the reads must match the file
 * layout exactly.
 */

/**
 * Matches the 1500-quad tree buffer in `Scenery`.
 */
internal const val TREES = 1500

/**
 * Maximum depth behind the viewer at which trees are batched.
 */
internal const val TREE_RANGE = 420f

internal const val VIEW = 740f

val HAZE = Vector3(0.98f, 0.59f, 0.39f)

internal val TREE_HEIGHT = floatArrayOf(17.68f, 18.74f, 18.47f, 5.95f)

internal val TREE_TINT = Color.toFloatBits(1f, 0.98f, 0.92f, 1f)

/**
 * Each section record holds an int quad count, an int cut count, 24 floats per quad, then four
 * shorts per cut. A section's trees are those of its two pieces, minus any tree falling inside a
 * cut box.
 */
internal fun loadCorridor(route: Route, pieces: Map<String, Piece>): List<Section> {
    val buffer = ByteBuffer.wrap(Gdx.files.internal("world/corridor.bin").readBytes()).order(ByteOrder.LITTLE_ENDIAN)
    val sections = (0 until route.size).map { index ->
        val quads = buffer.int
        val cuts = buffer.int
        // A zero count yields a null mesh, which both drawing and disposal skip.
        val mesh = if (quads == 0) null else quadMesh(quads, true).apply { setVertices(buffer.readFloats(quads * 24)) }
        val trees = (pieces.getValue(route.left(index)).trees + pieces.getValue(route.right(index)).trees).toMutableList()
        (0 until cuts).forEach {
            val minX = buffer.short.toFloat(); val maxX = buffer.short.toFloat()
            val hiZ = buffer.short.toFloat(); val loZ = buffer.short.toFloat()
            // Tree z is negated before the test, so a tree at z = -50 is checked as 50 against
            // hiZ..loZ.
            trees.removeAll { t -> t.x in minX..maxX && -t.z in hiZ..loZ }
        }
        Section(mesh, trees)
    }
    // Throws if any bytes are left over after the last section.
    check(!buffer.hasRemaining())
    return sections
}

internal fun mipmapped(path: String) = Texture(Gdx.files.internal(path), true).apply {
    // The `true` passed to `Texture` generates the mipmaps that this minification filter samples.
    setFilter(Texture.TextureFilter.MipMapLinearLinear, Texture.TextureFilter.Linear)
}

/** Chunk format: <int32 headerLen><json header><vertex data floats><index short[]>, per mesh layer. */
internal fun load(name: String): Piece {
    val buffer = ByteBuffer.wrap(Gdx.files.internal("world/$name.chunk").readBytes()).order(ByteOrder.LITTLE_ENDIAN)
    val header = JsonReader().parse(String(ByteArray(buffer.int).also { buffer.get(it) }))
    val layers = header["meshes"].map { json ->
        val vertices = json.getInt("v")
        val indices = json.getInt("i")
        // Each vertex holds six floats, and the index shorts follow each layer's vertices.
        vertexMesh(vertices, indices, true).apply {
            setVertices(buffer.readFloats(vertices * 6))
            setIndices(buffer.readShorts(indices))
        }
    }
    // The first two layers are required, and a missing third one means no water.
    return Piece(
        layers[0],
        layers[1],
        layers.getOrNull(2),
        header["trees"].map {
            val f = it.asFloatArray()
            TreeSpot(f[0], f[1], f[2], f[3], f[4].toInt())
        },
    )
}

/** Distant hill ridge at z = -750. Vertices: x, y, z, colour, UV. */
internal fun hillMesh(): Mesh {
    // 69 columns, from -1360 to 1360 in steps of 40.
    val xs = (-34..34).map { it * 40f }
    val sky = Color.toFloatBits(HAZE.x, HAZE.y, HAZE.z, 1f)
    val slope = Color.toFloatBits(0.68f, 0.42f, 0.4f, 1f)
    val vertices = mutableListOf<Float>()
    val indices = mutableListOf<Short>()
    xs.forEachIndexed { i, x ->
        val ridge = (sin(x * 0.009f + 1f) * 0.28f + 0.5f + sin(x * 0.027f) * 0.16f + sin(x * 0.071f + 2f) * 0.1f) * 95f
        // Flattens the ridge left of x = 40 and reaches full height at x = 540; at x = 290 it is
        // half height.
        val fade = ((x - 40f) / 500f).coerceIn(0f, 1f)
        val y = ridge * fade - 2f
        // Each column gives a base vertex at y = -40 and a crest vertex. The crest takes the slope
        // colour only above y = 4, and the fixed UV samples one spot of the bound texture.
        vertices += listOf(x, -40f, -750f, sky, 0.97f, 0.97f, x, y, -750f, if (y > 4f) slope else sky, 0.97f, 0.97f)
        if (i > 0) {
            // Joins the previous column to this one with two triangles.
            val b = i * 2; val a = b - 2
            indices += listOf(a, a + 1, b + 1, a, b + 1, b).map(Int::toShort)
        }
    }
    // 138 vertices and 68 × 6 = 408 indices.
    return vertexMesh(xs.size * 2, indices.size, true).apply {
        setVertices(vertices.toFloatArray())
        setIndices(indices.toShortArray())
    }
}
