/*
 * Loads the route description from world/route.json once and checks that the panel lists and the
 * sampled profiles all agree with size × PIECE. Every query wraps its distance with mod(length),
 * so the route repeats and negative distances land in range. profile smooths the curvature and
 * elevation samples into one value per 40 m bay, and shape passes both arrays to a RoadBend.
 */
package game

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.graphics.glutils.ShaderProgram
import com.badlogic.gdx.utils.JsonReader
import kotlin.math.abs

class Route {
    private val json = JsonReader().parse(Gdx.files.internal("world/route.json"))
    private val step = json.getFloat("step")
    private val curve = json.get("curve").asFloatArray()
    private val elevation = json.get("elevation").asFloatArray()
    private val left = json.get("left").asStringArray()
    private val right = json.get("right").asStringArray()
    private val places = json["places"].map { it.getFloat("at") to it.getString("name") }
    private val rivers = json["spans"].filter { it.getString("kind") == "river" }
        .map { it.getFloat("from") - 18f..it.getFloat("to") + 18f }
    private val curbs = json["curbs"].map { it.asFloatArray() }
    val crossings = json["crossings"].asFloatArray()
    private val structures = json["structures"].asFloatArray()
    val southToll = json["mathara"].getFloat("south")
    val northToll = json["mathara"].getFloat("north")

    val size: Int = left.size
    val names: Set<String> = (left + right).toSet()
    private val length = size * PIECE

    init {
        // Panel counts and the sampled profiles must match the declared route length.
        require(left.size == right.size && json.getFloat("length") == left.size * PIECE)
        // For example, 10 panels of 240 need a length of 2400 and, with a step of 5, 480 curve
        // samples.
        require(curve.size == elevation.size && curve.size * step == left.size * PIECE)
    }

    fun left(piece: Int) = left[piece.mod(size)]
    fun right(piece: Int) = right[piece.mod(size)]

    fun allowsBillboard(distance: Float): Boolean {
        val position = distance.mod(length)
        // Billboards are barred inside a widened river, from 220 m before it up to 420 m before
        // its end, and within 23 m of any structure.
        return rivers.none { it.contains(position) || it.start - 220f <= position && position <= it.endInclusive - 420f } &&
                structures.none { abs(it - position) < 23f }
    }

    // The first two curb spans ending no more than 30 m behind the car, relative to it; after the
    // last span, the next lap's first span comes second.
    fun bindCurbs(shader: ShaderProgram, distance: Float) {
        val position = distance.mod(length)
        val at = curbs.indexOfFirst { it[1] >= position - 30f }
        val one = curbs.getOrNull(at)
        val two = if (at >= 0) curbs.getOrNull(at + 1) ?: FloatArray(2) { curbs.first()[it] + length } else null
        // At position 500, a span [480, 520] gives (-20, 20), and any absent span becomes -100 -
        // position.
        shader.setUniformf("u_curbs", (one?.get(0) ?: -100f) - position, (one?.get(1) ?: -100f) - position,
            (two?.get(0) ?: -100f) - position, (two?.get(1) ?: -100f) - position)
    }

    // The toll plaza when inside it, otherwise the nearest named place, measured either way round
    // the route.
    fun place(distance: Float): String {
        val position = distance.mod(length)
        // The plaza runs from 160 m before southToll to 50 m past northToll.
        if (position <= northToll + 50f && southToll - 160f <= position) return "Mathara Toll Plaza"
        return places.minBy { abs(position - it.first).let { d -> minOf(d, length - d) } }.second
    }

    private fun profile(limit: Float, sample: (Int) -> Float): FloatArray {
        // This is the number of samples per 40 m bay, so a step of 5 gives 8; the bays must divide
        // the samples exactly.
        val every = (RoadBend.INTERVAL / step).toInt()
        require(every * step == RoadBend.INTERVAL && curve.size % every == 0)
        return FloatArray(curve.size / every) { bay ->
            var sum = 0f
            // The weights 1, 2, …, 6, …, 2, 1 sum to 36, and ramp fades the samples within 12 of
            // either array end, so index 0 adds nothing and index 6 adds half.
            for (offset in -5..5) {
                val index = (bay * every + offset).mod(curve.size)
                val ramp = minOf(1f, index / 12f, (curve.size - index) / 12f)
                sum += sample(index) * ramp * (6 - abs(offset))
            }
            (sum / 36f).coerceIn(-limit, limit) * RoadBend.INTERVAL * RoadBend.INTERVAL
        }
    }

    private val horizontal = profile(0.0023f) { index -> -curve[index] }
    private val vertical = profile(0.00019f) { index ->
        if (index < 4 || index + 4 >= elevation.size) 0f
        else (elevation[index - 4] + elevation[index + 4] - 2f * elevation[index]) / (16f * step * step)
    } // second difference of the elevation, i.e. vertical curvature

    fun shape(eyeDistance: Float, bend: RoadBend) = bend.update(eyeDistance, horizontal, vertical)
}

/**
 * This is the length of one route piece, so a route spans size × PIECE.
 */
const val PIECE = 240f
