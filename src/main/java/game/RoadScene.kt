/*
 * Holds shared values for the road scene: the oncoming-traffic count and span, packed flame
 * colours, and paint palettes for buses and traffic.
 */
package game

import com.badlogic.gdx.graphics.Color

private const val ONCOMING = 16
private const val ONCOMING_SPAN = 1400f

/** Packed flame colours: orange and blue-white. */
internal val FLAMES = listOf(
    Color.toFloatBits(1f, 0.35f, 0.05f, 1f),
    Color.toFloatBits(0.7f, 0.85f, 1f, 1f),
)

/** Paint colours for buses. */
internal val BUS_PAINT = listOf("e8312a", "1f6fd1", "f2a516", "2a9d4b", "8e2cc4", "f05a8c").map { Color.valueOf(it) }

/** Paint colours for ordinary traffic. */
internal val TRAFFIC_PAINT =
    listOf("d8d8d4", "8f949a", "1b1d21", "5a1418", "16325c", "c7c2b5", "3d4a3f", "b8bcc2").map { Color.valueOf(it) }
