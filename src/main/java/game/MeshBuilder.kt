/*
 * Accumulates interleaved vertex data and triangle indices for simple car shapes, then uploads
 * them into one libGDX Mesh. Each shape method appends vertices through vertex, which returns the
 * running index, and stitches them with quad or triangles. Those indices are offset from the
 * vertex count at the start of the shape, so several shapes can be chained on one builder. part
 * calls build, which reads everything collected so far, and nothing is cleared afterwards.
 */
package game

import com.badlogic.gdx.graphics.Mesh
import com.badlogic.gdx.graphics.VertexAttribute
import com.badlogic.gdx.graphics.VertexAttributes
import com.badlogic.gdx.graphics.glutils.ShaderProgram
import com.badlogic.gdx.math.Vector3
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin

/** Collects triangles and assembles them into a libGDX [Mesh] in one shot. */
class MeshBuilder {
    /**
     * Seven floats per vertex, in the same order as the attributes declared in build.
     */
    private val vertices = ArrayList<Float>()
    private val indices = ArrayList<Short>()
    /**
     * Number of vertices added so far, which is also the index the next vertex will receive.
     */
    private var count = 0

    /**
     * Appends one vertex and returns its index, narrowed to Short to match the short index list.
     */
    private fun vertex(position: Vector3, normal: Vector3): Short {
        // Position, normal and an ambient occlusion term that is always 1.
        vertices.addAll(listOf(position.x, position.y, position.z, normal.x, normal.y, normal.z, 1f))
        return count++.toShort()
    }

    private fun triangles(vararg order: Short) { indices.addAll(order.toList()) }

    /** Profile pairs (position along X, distance from X) swept around the X axis, smoothly shaded. */
    fun lathe(profile: List<Pair<Float, Float>>, steps: Int = 40): MeshBuilder {
        val stride = profile.size
        // Index of ring 0, profile point 0; the vertex for ring r and point i sits at base + r *
        // stride + i.
        val base = count
        // Runs steps + 1 rings so the last ring repeats the first at a full turn, letting quads
        // close the seam without wrapping indices; with 40 steps and 5 profile points that makes
        // 41 * 5 = 205 vertices.
        for (ring in 0..steps) {
            val angle = 2f * PI.toFloat() * ring / steps
            for (index in profile.indices) {
                val (along, radius) = profile[index]
                // Neighbouring profile points give the tangent, falling back to one-sided
                // differences at both ends.
                val prev = profile[(index - 1).coerceAtLeast(0)]
                val next = profile[(index + 1).coerceAtMost(profile.lastIndex)]
                val slope = Vector3(0f, (next.second - prev.second), (next.first - prev.first))
                // Turning the profile tangent (dx, dy) into (-dy, dx) and sweeping it round gives
                // the normal: for a profile from (0, 1) to (2, 1), dy is 0 and dx is 2, so the
                // normal is the radial direction (0, cos, sin).
                val normal = Vector3(-slope.y, slope.z * cos(angle), slope.z * sin(angle)).nor()
                vertex(Vector3(along, radius * cos(angle), radius * sin(angle)), normal)
            }
        }
        // Each pair of neighbouring rings and neighbouring profile points forms one quad, steps *
        // (stride - 1) quads in all.
        for (ring in 0 until steps) for (index in 0 until stride - 1) {
            val a = base + ring * stride + index
            val b = a + stride
            quad(a, a + 1, b + 1, b)
        }
        return this
    }

    /**
     * Splits a four-corner face into two triangles sharing the first-to-third diagonal, so corners
     * must be given in order around the face.
     */
    private fun quad(first: Int, second: Int, third: Int, fourth: Int) {
        triangles(
            first.toShort(), second.toShort(), third.toShort(),
            first.toShort(), third.toShort(), fourth.toShort(),
        )
    }

    /** A box centred on [centre] with half-extent axes [x], [y] and [z], one flat shaded quad per face. */
    fun block(centre: Vector3, x: Vector3, y: Vector3, z: Vector3): MeshBuilder {
        // Cycles the axes so x, y and z each take a turn as the face axis u, with v and w spanning
        // the face; the two signs then give six faces.
        for ((u, v, w) in listOf(Triple(x, y, z), Triple(y, z, x), Triple(z, x, y))) {
            for (sign in listOf(1f, -1f)) {
                val normal = Vector3(u).scl(sign).nor()
                // Each face gets four vertices of its own, 24 in all, so no corner is shared and
                // every face keeps its flat normal.
                val base = count
                for ((a, b) in listOf(-1f to -1f, 1f to -1f, 1f to 1f, -1f to 1f)) {
                    // Corner = centre + sign * u + a * v + b * w, visiting the four corners in
                    // order around the face.
                    val position = Vector3(centre).mulAdd(u, sign).mulAdd(v, a).mulAdd(w, b)
                    vertex(position, normal)
                }
                quad(base, base + 1, base + 2, base + 3)
            }
        }
        return this
    }

    /**
     * Halves the size into axis-aligned half-extents: size (2, 4, 6) gives axes of length 1, 2 and
     * 3.
     */
    fun box(centre: Vector3, size: Vector3): MeshBuilder =
        block(centre, Vector3(size.x / 2, 0f, 0f), Vector3(0f, size.y / 2, 0f), Vector3(0f, 0f, size.z / 2))

    /** A round pipe of [radius] along [points], smoothly shaded. */
    fun tube(points: List<Vector3>, radius: Float, sides: Int = 8): MeshBuilder {
        val base = count
        val stride = sides + 1
        for (index in points.indices) {
            // Tangent from the neighbours of each point, one-sided at the two ends.
            val tangent = Vector3(points[(index + 1).coerceAtMost(points.lastIndex)])
                .sub(points[(index - 1).coerceAtLeast(0)]).nor()
            // Crossing with Y, or with X when the tangent is within 0.9 of vertical, keeps the
            // cross product away from zero length.
            val side = Vector3(tangent).crs(if (abs(tangent.y) < 0.9f) Vector3.Y else Vector3.X).nor()
            // side and tangent are unit length and perpendicular, so up is already unit length.
            val up = Vector3(side).crs(tangent)
            // sides + 1 vertices per ring repeat the first at a full turn, so the last quad closes
            // without wrapping.
            for (step in 0..sides) {
                val angle = 2f * PI.toFloat() * step / sides
                val direction = Vector3().mulAdd(side, cos(angle)).mulAdd(up, sin(angle))
                // The unit direction from the centreline also serves as the smooth normal.
                vertex(Vector3(points[index]).mulAdd(direction, radius), direction)
            }
        }
        for (index in 0 until points.lastIndex) for (step in 0 until sides) {
            val a = base + index * stride + step
            val b = a + stride
            quad(a, a + 1, b + 1, b)
        }
        return this
    }

    /** A half-circle arch of [radius] around [hub] between x = [inner] and [outer], closed on the inner side by a fan. */
    fun wheelWell(hub: Vector3, radius: Float, inner: Float, outer: Float): MeshBuilder {
        // Fan centre on the inner plane at the hub's height and depth, taking no account of hub.x,
        // facing +X.
        val centre = vertex(hub.let { Vector3(inner, it.y, it.z) }, Vector3.X)
        val base = count
        // Fifteen spokes from 0 to PI: the direction starts at +Z, reaches +Y at spoke 7 and ends
        // at -Z, so the arch passes over the top of the hub.
        for (spoke in 0..14) {
            val angle = PI.toFloat() * spoke / 14f
            val direction = Vector3(0f, sin(angle), cos(angle))
            for (x in listOf(inner, outer)) {
                // Inner then outer vertex for each spoke, with the normal pointing back toward the
                // hub so the arch is lit from inside.
                vertex(Vector3(x, hub.y + radius * direction.y, hub.z + radius * direction.z), Vector3(direction).scl(-1f))
            }
        }
        for (spoke in 0 until 14) {
            // a is this spoke's inner vertex, a + 1 its outer one, and a + 2 and a + 3 the next
            // spoke's.
            val a = base + spoke * 2
            quad(a, a + 1, a + 3, a + 2)
            // Fan triangle from the centre to two neighbouring inner vertices closes the inner
            // side.
            triangles(centre, a.toShort(), (a + 2).toShort())
        }
        return this
    }

    fun part(slot: String): CarPart = CarPart(slot, build())

    /**
     * Builds a static mesh sized exactly to the collected data; the attribute list must stay in
     * step with the seven floats that vertex writes.
     */
    private fun build(): Mesh {
        // Position, normal and an ambient occlusion term.
        val mesh = Mesh(
            true, count, indices.size,
            VertexAttribute(VertexAttributes.Usage.Position, 3, ShaderProgram.POSITION_ATTRIBUTE),
            VertexAttribute(VertexAttributes.Usage.Normal, 3, ShaderProgram.NORMAL_ATTRIBUTE),
            VertexAttribute(VertexAttributes.Usage.Generic, 1, "a_ao"),
        )
        mesh.setVertices(vertices.toFloatArray())
        mesh.setIndices(indices.toShortArray())
        return mesh
    }
}
