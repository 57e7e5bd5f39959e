/*
 * Builds ground geometry and textures. It holds one shared list of depth rows, ribbon meshes laid
 * along those rows and index-only quad meshes for the caller to fill. It also sets up tiled
 * textures and generates a soft shadow. Every mesh uses one vertex layout of six floats: position,
 * packed colour and texture coordinates.
 */
package game

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.Mesh
import com.badlogic.gdx.graphics.Pixmap
import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.graphics.VertexAttribute
import com.badlogic.gdx.graphics.VertexAttributes
import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.max
import kotlin.math.sqrt

// Depth rows from 24 down past -720, the spacing growing with distance.
private fun rowStep(z: Float): Float? {
    if (z < -720f) return null
    return z - (4f + .05f * max(0f, -z))
}
/**
 * For example 24, 20, 16, …, 0, -4, -8.2; at -100 the step is 9. The last row is the first one
 * below -720.
 */
val ROWS = generateSequence(24f, ::rowStep).toList()

// Mesh with position, packed colour and texture coordinates.
fun vertexMesh(vertices: Int, indices: Int, isStatic: Boolean) = Mesh(
    isStatic, vertices, indices,
    VertexAttribute(VertexAttributes.Usage.Position, 3, "a_position"),
    VertexAttribute(VertexAttributes.Usage.ColorPacked, 4, "a_color"),
    VertexAttribute(VertexAttributes.Usage.TextureCoordinates, 2, "a_texCoord0")
)

// Ribbon: at each depth row, `left` and `right` give x, y, u and v of the two edge vertices.
fun ribbon(
    tint: Color = Color.WHITE,
    left: (Float) -> FloatArray,
    right: (Float) -> FloatArray
): Mesh {
    val vertices = FloatArray(ROWS.size * 12)
    val indices = ArrayList<Short>()
    val colour = tint.toFloatBits()
    ROWS.forEachIndexed { i, z ->
        listOf(left(z), right(z)).forEachIndexed { c, p ->
            val at = i * 12 + c * 6
            vertices[at] = p[0]
            vertices[at + 1] = p[1]
            vertices[at + 2] = z
            vertices[at + 3] = colour
            vertices[at + 4] = p[2]
            vertices[at + 5] = p[3]
        }
        // Row i's left vertex is 2i and its right is 2i+1, and two triangles join rows i-1 and i;
        // for i=1 they are (0,1,3) and (0,3,2).
        if (i > 0) for (q in intArrayOf(-2, -1, 1, -2, 1, 0)) indices.add((i * 2 + q).toShort())
    }
    val mesh = vertexMesh(ROWS.size * 2, indices.size, true)
    mesh.setVertices(vertices)
    mesh.setIndices(indices.toShortArray())
    return mesh
}

// Constant-width ribbon whose `v` runs along depth, one repeat every `repeat` units.
fun strip(x0: Float, x1: Float, y: Float, u0: Float, u1: Float, repeat: Float, tint: Color = Color.WHITE): Mesh =
    ribbon(tint, { z -> floatArrayOf(x0, y, u0, -z / repeat) }, { z -> floatArrayOf(x1, y, u1, -z / repeat) })

// Quad list: four vertices per quad, two triangles by index.
fun quadMesh(count: Int, isStatic: Boolean = false): Mesh {
    val mesh = vertexMesh(count * 4, count * 6, isStatic)
    val pattern = intArrayOf(0, 1, 2, 0, 2, 3)
    // Index k belongs to quad k/6, whose vertices start at 4*(k/6); quad 1 gets 4,5,6,4,6,7.
    mesh.setIndices(ShortArray(count * 6) { (it / 6 * 4 + pattern[it % 6]).toShort() })
    return mesh
}

// Repeat wrapping with trilinear, anisotropic filtering for tiled textures.
fun tiled(texture: Texture): Texture {
    texture.setWrap(Texture.TextureWrap.Repeat, Texture.TextureWrap.Repeat)
    texture.setFilter(Texture.TextureFilter.MipMapLinearLinear, Texture.TextureFilter.Linear)
    texture.setAnisotropicFilter(8f)
    return texture
}

// Soft ground shadow: solid in the middle, Gaussian falloff towards the edge, clear beyond it.
fun shadowTexture(color: Color, strength: Float, flat: Float = 1f): Texture {
    val pixmap = Pixmap(64, 64, Pixmap.Format.RGBA8888)
    for (y in 0 until 64) for (x in 0 until 64) {
        // Offsets are measured past a flat core of 14 by 16 pixels, scaled by flat, and normalised
        // so that d reaches 1 at the edge. Alpha is strength times exp(-4d²), cut to zero beyond
        // d=1, where it would still be about 0.018 times strength.
        val nx = max(0f, abs(x - 31.5f) - 14f * flat) / (31f - 14f * flat)
        val ny = max(0f, abs(y - 31.5f) - 16f * flat) / (31f - 16f * flat)
        val d = sqrt(nx * nx + ny * ny)
        pixmap.drawPixel(x, y, Color.rgba8888(color.r, color.g, color.b, strength * exp(-4f * d * d) * (if (d < 1f) 1f else 0f)))
    }
    val texture = Texture(pixmap)
    texture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear)
    pixmap.dispose()
    return texture
}
