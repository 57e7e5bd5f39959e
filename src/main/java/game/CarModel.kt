/*
 * Loads a car from a binary .car file into libGDX meshes and keeps them together with wheel
 * placement, a bounding box, optional kit parts and a skin texture. load calls read on the car
 * file and on any _kit.car sibling. read parses a length-prefixed JSON header, then takes each
 * listed mesh's floats and shorts from the buffer in header order, recording wheel extents that
 * load turns into rim radius and tyre width. Stances are built lazily per Mods value and cached on
 * the model, and dispose releases the meshes, the cached stances and the skin.
 */
package game

import com.badlogic.gdx.files.FileHandle
import com.badlogic.gdx.graphics.Mesh
import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.graphics.VertexAttribute
import com.badlogic.gdx.graphics.VertexAttributes
import com.badlogic.gdx.graphics.glutils.ShaderProgram
import com.badlogic.gdx.math.Vector3
import com.badlogic.gdx.utils.Disposable
import com.badlogic.gdx.utils.JsonReader
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.abs
import kotlin.math.hypot

class CarModel(
    val body: List<CarPart>,
    val wheel: List<CarPart>,
    /** Wheel-centre positions */
    val wheels: List<Vector3>,
    val wheelRadius: Float,
    val min: Vector3,
    val max: Vector3,
    /** Optional kit parts by name, and the kit's tip points */
    val kits: Map<String, List<CarPart>>,
    val tips: Map<String, List<Vector3>>,
    /** Rim geometry for the stance: rim radius and tyre width */
    val rimRadius: Float,
    val tyreWidth: Float,
    /** Skin texture (the sibling .png), or null */
    val skin: Texture? = null,
) : Disposable {
    /**
     * Extents of the min/max box along z and x; for example, min.z -2 and max.z 2.1 give a length
     * of 4.1.
     */
    val length get() = max.z - min.z
    val width get() = max.x - min.x

    private val stances = HashMap<Mods, Stance>()

    /** Stance for a mod combo, built once and cached */
    fun stance(mods: Mods): Stance {
        // The lambda runs only on a cache miss, so clearing happens only when a new combo arrives;
        // with 13 cached, the 14th distinct combo disposes all 13 and is then stored alone.
        return stances.getOrPut(mods) {
            // Bound the cache: past 12 entries, dispose and drop them all.
            if (stances.size > 12) stances.values.removeAll { it.dispose(); true }
            Stance(this, mods)
        }
    }

    /** Frees all part meshes, cached stances and the skin. */
    override fun dispose() {
        // Kit meshes are freed here as well, whether or not they were ever used, since load
        // creates them all.
        for (p in body + wheel + kits.values.flatten()) p.mesh.dispose()
        for (st in stances.values) st.dispose()
        skin?.dispose()
    }

    companion object {
        private const val PLAIN = 7
        private const val SKINNED = 9

        /** Loads a .car file with its optional _kit.car sibling and skin texture */
        fun load(file: FileHandle): CarModel {
            val car = read(file)
            // optional kit file beside the car
            val kitFile = file.sibling("${file.nameWithoutExtension()}_kit.car")
            val kit = if (kitFile.exists()) read(kitFile) else null

            // Example: a radius of 0.35 clamps the rim radius to between 0.217 and 0.266, so a
            // missing rim bound (0) becomes 0.217; a missing tyre bound gives a width of 0.2.
            val radius = car.info.getFloat("radius")
            return CarModel(
                body = car.parts["body"] ?: emptyList(),
                wheel = car.parts["wheel"] ?: emptyList(),
                wheels = car.info["wheels"].map { toVector(it.asFloatArray()) },
                wheelRadius = radius,
                min = toVector(car.info["min"].asFloatArray()),
                max = toVector(car.info["max"].asFloatArray()),
                kits = kit?.parts ?: emptyMap(),
                tips = kit?.info?.get("tips")?.associate { tip -> tip.name to tip.map { toVector(it.asFloatArray()) } }
                    ?: emptyMap(),
                // rim radius from the wheel's rim bounds, clamped to 62–76% of the wheel radius
                rimRadius = (car.bounds["wheel:rim"]?.radius ?: 0f).coerceIn(0.62f * radius, 0.76f * radius),
                tyreWidth = (car.bounds["wheel:tyre"]?.half ?: 0.1f) * 2f,
                skin = skinFor(file),
            )
        }

        /** Parses a .car file: the JSON header, named sub-meshes, and wheel bounds */
        fun read(file: FileHandle): CarFile {
            // Layout is a little-endian int header length, that many UTF-8 JSON bytes, then each
            // section's vertex floats followed by its index shorts, in the same order the sections
            // appear in the header.
            val bytes = ByteBuffer.wrap(file.readBytes()).order(ByteOrder.LITTLE_ENDIAN)
            val meta = ByteArray(bytes.int).also(bytes::get)
            val info = JsonReader().parse(String(meta, Charsets.UTF_8))

            val bounds = HashMap<String, Reach>()
            val meshes = info["meshes"].map { section ->
                val name = section.getString("part")
                val slot = section.getString("slot")
                // Skin slots carry two extra UV floats per vertex, so they use 9 floats instead of
                // 7.
                val stride = if (slot == "skin") SKINNED else PLAIN
                val verts = bytes.readFloats(section.getInt("v") * stride)
                val idx = bytes.readShorts(section.getInt("i"))
                // reach treats floats 0–2 of each vertex as x, y, z; for example, (0.1, 0.3, 0.4)
                // gives radius 0.5 and half 0.1. A later wheel section with the same slot
                // overwrites the earlier bound, and a section with no vertices makes maxOf throw.
                if (name == "wheel") bounds["wheel:$slot"] = reach(verts, stride)
                name to CarPart(slot, mesh(verts, idx, stride))
            }
            return CarFile(
                meshes.groupBy({ it.first }, { it.second }),
                info,
                bounds,
            )
        }

        /** Largest y/z radius and largest |x| of a wheel part's vertices */
        private fun reach(verts: FloatArray, stride: Int) = Reach(
            (verts.indices step stride)
                .maxOf { hypot(verts[it + 1], verts[it + 2]) },
            (verts.indices step stride)
                .maxOf { abs(verts[it]) },
        )

        /**
         * The attributes must match the stride: position 3, normal 3 and one a_ao float, plus 2
         * UVs only when skinned. The vertex count is verts.size / stride.
         */
        private fun mesh(verts: FloatArray, idx: ShortArray, stride: Int) = Mesh(
            true, verts.size / stride, idx.size,
            *listOfNotNull(
                VertexAttribute(VertexAttributes.Usage.Position, 3, ShaderProgram.POSITION_ATTRIBUTE),
                VertexAttribute(VertexAttributes.Usage.Normal, 3, ShaderProgram.NORMAL_ATTRIBUTE),
                VertexAttribute(VertexAttributes.Usage.Generic, 1, "a_ao"),
                if (stride == SKINNED)
                    VertexAttribute(VertexAttributes.Usage.TextureCoordinates, 2, ShaderProgram.TEXCOORD_ATTRIBUTE + "0")
                else null,
            ).toTypedArray(),
        ).apply {
            setVertices(verts)
            setIndices(idx)
        }

        /** Sibling skin png (minus any _lo suffix), mipmapped and linearly filtered */
        private fun skinFor(file: FileHandle): Texture? {
            // A name ending in _lo uses the png of the same name without that suffix.
            val stem = file.nameWithoutExtension().removeSuffix("_lo")
            val png = file.sibling("$stem.png")
            if (!png.exists()) return null
            return Texture(png, true).apply {
                setFilter(Texture.TextureFilter.MipMapLinearLinear, Texture.TextureFilter.Linear)
            }
        }

        private fun toVector(f: FloatArray) = Vector3(f[0], f[1], f[2])
    }
}

fun ByteBuffer.readFloats(count: Int): FloatArray {
    // An unaligned position reads one value at a time; an aligned one bulk-copies through a view
    // that uses this buffer's byte order.
    if (position() % 4 != 0) return FloatArray(count) { float }
    val out = FloatArray(count)
    asFloatBuffer().get(out)
    // Reads through the view don't move this buffer, so the position is advanced by count × 4
    // bytes here to keep the next read in sequence.
    position(position() + count * 4)
    return out
}

fun ByteBuffer.readShorts(count: Int): ShortArray {
    if (position() % 2 != 0) return ShortArray(count) { short }
    val out = ShortArray(count)
    asShortBuffer().get(out)
    // Works the same way as readFloats, advancing 2 bytes per short.
    position(position() + count * 2)
    return out
}
