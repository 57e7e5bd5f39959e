/*
 * Maps tyre names to TyreKind values; only mud and monster pass a fourth argument, and road and
 * white match exactly.
 */
package game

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
