/*
 * Holds the shared road constants for RoadSurface: the paint colour, the dash and period lengths
 * in metres, and the barrier cross-section that becomes one ribbon per segment.
 */
package game

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.math.Vector2

/**
 * This near-white, slightly warm colour tints every lane and edge line.
 */
internal val PAINT = Color(0.97f, 0.97f, 0.94f, 1f)

internal const val DASH = 4.5f        // painted length of each dash in metres
internal const val REPEAT = 12f // texture period along +z in metres
private const val SHOULDER = 1.5f   // shoulder width in metres
internal const val STRIPE = 2f        // metres per curb stripe period

// Barrier cross-section: x is lateral offset, y is height, in metres.
internal val BARRIER = listOf(Vector2(-0.3f, -.02f), Vector2(-.24f, .08f), Vector2(-.12f, .33f),
    Vector2(-.075f, .85f), Vector2(.075f, .85f), Vector2(.12f, .33f),
    Vector2(.24f, .08f), Vector2(.3f, -.02f))
