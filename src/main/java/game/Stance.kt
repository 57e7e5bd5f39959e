/*
 * Maps tyre names to TyreKind values; only mud and monster pass a fourth argument, and road and
 * white match exactly.
 */
package game

import com.badlogic.gdx.math.Vector3
import com.badlogic.gdx.utils.Disposable
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.sign
import kotlin.math.sin

internal val TYRES = mapOf(
    "road" to TyreKind(1.00f, 1.00f, 0f),
    "slick" to TyreKind(1.00f, 1.12f, 0f),
    "white" to TyreKind(1.00f, 1.00f, 0f),
    "terrain" to TyreKind(1.10f, 1.12f, 0.018f),
    "mud" to TyreKind(1.26f, 1.35f, 0.034f, 0.03f),
    "monster" to TyreKind(1.70f, 2.00f, 0.06f, 0.12f),
)

private const val INCH = 0.0127f
private const val OFF_ROAD_LIFT = 0.15f

/**
 * How a car stands on its [mods]: wheel centres, tyre and rim sizes, body lift and camber, and the
 * meshes built for them (tyres, wheel wells or flares, a lifted chassis). Stock mods keep the
 * model's own stance and build nothing.
 */
class Stance(model: CarModel, mods: Mods) : Disposable {
    private val kind = TYRES[mods.tyre] ?: TYRES.getValue("road")

    /** Each inch of size ("plus1".."plus3") grows the rim by INCH; the tyre keeps its outer radius. */
    val rimRadius = model.rimRadius + INCH * (mods.size.removePrefix("plus").toIntOrNull() ?: 0)
    val tyreRadius = model.wheelRadius * kind.radius
    val tyreWidth = model.tyreWidth * kind.width
    /** Any non-stock wheel, size or tyre swaps the model's tyre for one built here. */
    val ownTyre = mods.wheel != "stock" || mods.size != "standard" || mods.tyre != "road"

    private val grow = tyreRadius - model.wheelRadius
    /** Hubs move out by the tyre's track, plus 0.05 under flares. */
    private val push = kind.track + if (mods.wide) 0.05f else 0f
    /** Hubs rise with the taller tyre, so it still stands on the ground. */
    val hubs = model.wheels.map { Vector3(it.x + sign(it.x) * push, it.y + grow, it.z) }
    /** Width across the fitted wheels: the model's width plus how far the tyres' outer faces moved. */
    val width = model.width + 2f * push + tyreWidth - model.tyreWidth

    /**
     * Body lift: lowered -0.04, raised 0.06, lifted OFF_ROAD_LIFT, plus twice a taller tyre's growth
     * (once for the risen hub, once so the arch clears the tyre top), never below that growth.
     */
    val lift = (2f * grow + when (mods.ride) {
        "lowered" -> -0.04f
        "raised" -> 0.06f
        "lifted" -> OFF_ROAD_LIFT
        else -> 0f
    }).let { if (grow > 0f) max(it, grow) else it }
    /** Degrees the wheel tops lean in; only a lowered ride gets any (3). */
    val camber = if (mods.ride == "lowered") 3f else 0f
    // Off-road rule: a lifted ride or any knobbly tyre (knobs > 0) keeps its speed off the asphalt.
    val offRoad = mods.ride == "lifted" || kind.knobs > 0f

    /** A lathed tyre with tread ribs knobs deep, and a whitewall ring on the outer (-X) side. */
    val tyre: List<CarPart> = if (!ownTyre) emptyList() else {
        val h = tyreWidth / 2f
        val e = tyreWidth * 0.1f
        val tread = (0..8).map { -h + e + (tyreWidth - 2f * e) * it / 8f to tyreRadius - kind.knobs * (it % 2) }
        val wall = tyreRadius - rimRadius
        listOfNotNull(
            MeshBuilder().lathe(listOf(-h to rimRadius, -h to tyreRadius - e) + tread +
                listOf(h to tyreRadius - e, h to rimRadius)).part("tyre"),
            if (mods.tyre != "white") null else MeshBuilder()
                .lathe(listOf(-h - 0.002f to rimRadius + wall * 0.3f, -h - 0.002f to rimRadius + wall * 0.6f)).part("white"),
        )
    }

    /**
     * Wells wrap each tyre 0.03 clear in the lifted body's frame, from inside the tyre to its
     * centre, or past its outer face as flares when wide. Only a raised body or flares need them.
     */
    val wells: List<CarPart> = if (lift <= 0f && !mods.wide) emptyList() else listOf(MeshBuilder().apply {
        for (hub in hubs) {
            val s = sign(hub.x)
            val outer = if (mods.wide) hub.x + s * (tyreWidth / 2f + 0.02f) else hub.x
            wheelWell(Vector3(hub.x, hub.y - lift, hub.z), tyreRadius + 0.03f, hub.x - s * (tyreWidth / 2f + 0.03f), outer)
        }
    }.part(if (mods.wide) "flare" else "well"))

    /** A lifted ride shows coil springs from each hub up to the body, and a steel axle per wheel pair. */
    val chassis: List<CarPart> = if (mods.ride != "lifted") emptyList() else listOf(
        MeshBuilder().apply {
            for ((i, hub) in hubs.withIndex()) {
                val x = hub.x - sign(hub.x) * (tyreWidth / 2f + 0.07f)
                val top = model.wheels[i].y + lift
                tube((0..72).map {
                    val a = it * PI.toFloat() / 6f
                    Vector3(x + 0.045f * cos(a), hub.y + (top - hub.y) * it / 72f, hub.z + 0.045f * sin(a))
                }, 0.008f)
            }
        }.part("spring"),
        MeshBuilder().apply {
            for (pair in hubs.chunked(2)) if (pair.size == 2) box(Vector3(pair[0]).add(pair[1]).scl(0.5f),
                Vector3(abs(pair[0].x - pair[1].x) - tyreWidth, 0.06f, 0.06f))
        }.part("steel"),
    )

    /** Frees the meshes built here. */
    override fun dispose() {
        for (part in tyre + wells + chassis) part.mesh.dispose()
    }
}
