/*
 * Builds and draws up to two roadside billboards per frame from gallery photos. draw asks layout
 * for nearby slots and fetches a texture for each one. It then writes five quads per board (post,
 * post highlight, arm, dark frame, photo) into one shared vertex array for a single mesh upload.
 * Textures sit in a small LRU cache keyed by photo id. ids and revision are only re-read in
 * refresh, so gallery edits show up only after refresh runs.
 */
package game

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.GL20
import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.graphics.glutils.ShaderProgram
import com.badlogic.gdx.utils.Disposable
import kotlin.math.abs
import kotlin.math.sqrt

const val MIN_GAP = 220
const val MAX_GAP = 420
private const val RANGE = 360f
private const val MAX_VISIBLE = 2
private const val PARTS = 5

class Billboards(
    val photos: BoardGallery,
    private val route: Route,
) : Disposable {
    internal var layout = BillboardLayout(66, route)
        private set
    private val mesh = quadMesh(PARTS * MAX_VISIBLE)
    /**
     * Six floats per vertex (x, y, z, packed color, u, v), four vertices per quad, PARTS quads per
     * board and MAX_VISIBLE boards: 240 floats.
     */
    private val vertices = FloatArray(24 * PARTS * MAX_VISIBLE)
    private val visible = arrayOfNulls<Texture>(MAX_VISIBLE)
    /**
     * The third argument true makes iteration follow access order, which the eviction in texture
     * relies on.
     */
    private val cache = LinkedHashMap<Long, Texture>(16, 0.75f, true)

    var revision = photos.revision
        private set

    var ids = photos.ids()
        private set

    fun startRace(seed: Int) {
        layout = BillboardLayout(seed, route)
    }

    /**
     * A replaced photo keeps its id, so any revision change drops every cached texture, not just
     * the ones for vanished ids.
     */
    fun refresh() {
        val photoRevision = photos.revision
        if (photoRevision != revision) {
            clearTextures()
            ids = photos.ids()
            revision = photoRevision
        }
    }

    /**
     * Maps any slot index onto the id list by modulo, so with 3 ids index 7 shows ids[1]. A null
     * result (no ids, or an unreadable photo) makes draw skip that slot without using up a visible
     * entry.
     */
    fun texture(index: Int): Texture? {
        if (ids.isEmpty()) return null
        val id = ids[index % ids.size]
        cache[id]?.let { return it }
        val pixmap = photos.read(id)?.pixmap() ?: return null
        val texture = try {
            Texture(pixmap, true)
        } finally {
            pixmap.dispose()
        }
        texture.setFilter(Texture.TextureFilter.MipMapLinearLinear, Texture.TextureFilter.Linear)
        // The cache is access-ordered, so the first key is the least recently used one
        if (cache.size >= 6) cache.remove(cache.keys.first())?.dispose()
        cache[id] = texture
        return texture
    }

    fun draw(ground: ShaderProgram, distance: Float, signs: Texture) {
        if (ids.isEmpty()) return
        var count = 0
        val first = layout.firstAfter(distance)
        for (index in first until first + MAX_VISIBLE) {
            val position = layout[index]
            val z = position - distance
            if (z > RANGE) break
            val texture = texture(index) ?: continue
            visible[count] = texture
            val side = signSide(index)
            val segment = (position / PIECE).toInt()
            val pieceName = (if (side < 0) route.left(segment) else route.right(segment))!!
            val narrow = pieceName.endsWith("town") ||
                pieceName.endsWith("underpass")
            val height = if (side < 0) 11f else 13f
            val ideal = if (side < 0) 15.6f else 18f
            // Fits the photo inside ideal by height while keeping its aspect: a left-hand 512x256
            // photo gets min(15.6/512, 11/256) = 0.0305, giving a 15.6 by 7.8 face.
            val scale = minOf(ideal / texture.width, height / texture.height)
            val width = texture.width * scale
            val faceHeight = texture.height * scale
            val road = when {
                pieceName.endsWith("underpass") -> 8.3f
                else -> 5.1f
            }
            val roadSide = if (side < 0) 7.35f else 19.65f
            // For a normal board lateral equals post (left: -(8.55 + 7.35) = -15.9), so the arm
            // has zero span; narrow boards sit 3.25 nearer the road.
            val lateral = side * ((if (narrow) 5.3f else 8.55f) + roadSide)
            val tilt = when {
                narrow -> 0.54f
                side < 0 -> 0.92f
                else -> 0.84f
            }
            // (tilt, yaw) is a unit direction in the x-z plane that the face width is spread
            // along; tilt 0.92 gives a yaw of about ±0.39.
            val yaw = side * sqrt(1f - tilt * tilt)
            val base = count * PARTS
            val post = side * (roadSide + 8.55f)
            val top = road + faceHeight * 0.5f
            // Narrow left example: span = -15.9 - (-12.65) = -3.25. With tilt 0.54 and yaw -0.84
            // the post sits about 5.07 - 0.62 beyond the face's z, and the arm is 3.25 / 0.54 +
            // 0.5 ≈ 6.5 long.
            val span = post - lateral
            // The post stands where the arm from the tilted face reaches it
            val postZ = span * yaw / tilt - z - 0.62f
            val postHeight = top + 8f
            quad(
                base,
                post,
                -8f,
                postZ,
                0.58f,
                postHeight,
                1f,
                0f,
                POST,
            )
            quad(
                base + 1,
                post - 0.14f,
                -8f,
                postZ + 0.03f,
                0.14f,
                postHeight,
                1f,
                0f,
                LIGHT,
            )
            quad(
                base + 2,
                (post + lateral) / 2f,
                top - 0.39f,
                (-z + postZ - 0.62f) / 2f,
                abs(span) / tilt + 0.5f,
                0.4f,
                tilt,
                yaw,
                POST,
            )
            // The frame is 0.28 larger and starts 0.14 lower, leaving a 0.14 border around the
            // photo.
            quad(
                base + 3,
                lateral,
                road - 0.14f,
                -z,
                width + 0.28f,
                faceHeight + 0.28f,
                tilt,
                yaw,
                EDGE,
            )
            quad(
                base + 4,
                lateral - yaw * 0.08f,
                road,
                -z + tilt * 0.08f,
                width,
                faceHeight,
                tilt,
                yaw,
                WHITE,
                true,
            )
            count++
        }
        if (count == 0) return
        ground.setUniformf("u_shift", 0f)
        mesh.setVertices(vertices, 0, count * PARTS * 4 * 6)
        for (slot in 0 until count) {
            // Render offsets advance six per quad, so a board's frame is its first 24 and its
            // photo the last 6.
            val offset = slot * PARTS * 6
            // The frame parts use the sign atlas, the last part shows the photo
            signs.bind(0)
            mesh.render(ground, GL20.GL_TRIANGLES, offset, 24)
            visible[slot]!!.bind(0)
            mesh.render(ground, GL20.GL_TRIANGLES, offset + 24, 6)
        }
    }

    /**
     * Corners 0 and 1 form the bottom edge and 2 and 3 the top; corners 1 and 2 take the +width/2
     * end. tilt and yaw are the x and z parts of the width direction. Frame parts all sample one
     * fixed atlas coordinate. The photo has v = 1 at the bottom, so the pixmap's first row ends up
     * on top.
     */
    private fun quad(
        part: Int,
        x: Float,
        y: Float,
        z: Float,
        width: Float,
        height: Float,
        tilt: Float,
        yaw: Float,
        color: Float,
        photo: Boolean = false,
    ) {
        repeat(4) { corner ->
            val u = if (corner == 1 || corner == 2) 1f else 0f
            val offset = part * 24 + corner * 6
            vertices[offset] = x + tilt * (width * if (u == 1f) 0.5f else -0.5f)
            vertices[offset + 1] = y + if (corner < 2) 0f else height
            vertices[offset + 2] = z + yaw * (width * if (u == 1f) 0.5f else -0.5f)
            vertices[offset + 3] = color
            vertices[offset + 4] = if (photo) (if (u == 1f) 1f else 0f) else 240f / 256f
            vertices[offset + 5] = if (photo) (if (corner < 2) 1f else 0f) else 224f / 256f
        }
    }

    fun clearTextures() {
        cache.values.forEach(Texture::dispose)
        cache.clear()
        visible.fill(null)
    }

    override fun dispose() {
        clearTextures()
        mesh.dispose()
    }
}

/**
 * Even layout indices put a board on the left (-1), odd ones on the right.
 */
fun signSide(index: Int) = if (index % 2 == 0) -1 else 1

internal val POST = Color.valueOf("646e78").toFloatBits()

internal val LIGHT = Color.valueOf("aab4b7").toFloatBits()

internal val EDGE = Color.valueOf("20262c").toFloatBits()

internal val WHITE = Color.WHITE.toFloatBits()
