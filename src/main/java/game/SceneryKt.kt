/*
 * Builds the static scenery data used by `Scenery`: terrain pieces from chunk files, corridor
 * sections from one binary file, a procedural hill ridge and the shared constants. Both loaders
 * read little-endian buffers strictly in sequence, so the order of the reads must match the file
 * layout exactly.
 */
@file:JvmName("SceneryKt")

package game

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.Mesh
import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.math.Vector3
import com.badlogic.gdx.utils.JsonReader
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.sin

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
    val land = header["meshes"].map { json ->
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
        land[0],
        land[1],
        land.getOrNull(2),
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
