/*
 * Turns a car's paint and fitting choices, held as an immutable value, into a look for each named
 * render slot. The render calls surface with a slot name and a braking flag. The result depends
 * only on the fields, the finish's metal, reflect and gloss values, and the fixed colours below.
 * Painted slots share the finish's values, while other slots use fixed colours and numbers.
 * Nothing is changed after construction, so surface, stripeSpan and exhaust can be called in any
 * order.
 */
package game

import com.badlogic.gdx.graphics.Color

/**
 * What a car is painted and dressed as: body and accent colours, paint finish, wheel and lamp
 * colours, glass tint, stripes, kits and the fitted [mods]. Pure data; the render asks [surface]
 * for the look of each named slot.
 */
data class CarLook(
    val paint: Color = Color.valueOf("b3121d"),  // body colour
    val accent: Color = Color.valueOf("101216"),  // accent colour, also used by the ring slot
    val finish: Finish = Finish.METALLIC,  // how the paint catches the light (see [Finish])
    val rim: Color = Color.valueOf("2a2c30"),  // the wheel faces
    val caliper: Color = Color.valueOf("d8a400"),  // the brake callipers
    val tint: Float = 0.85f,  // how dark the glass reads: 0 clear, 1 black
    val glow: Color? = null,  // glow colour; null = none
    val stripe: String = "none",  // racing stripes: "none" / "single" / "twin"
    val lamps: Color = Color.valueOf("e6f2ff"),  // headlamp colour
    val mods: Mods = Mods(),  // fitted parts
    val kits: List<String> = emptyList(),
    /** Whether the arch flares take the paint instead of the trim colour. */
    val paintedArches: Boolean = false,
) {
    /** The first kit that is an exhaust kind (see [EXHAUSTS]), or null if none is fitted. */
    val exhaust: String?
        get() =  kits.firstOrNull { it in EXHAUSTS }

    /**
     * The look of one named render slot. Unknown slots fall back to the trim; the taillight
     * brightens when [braking].
     */
    fun surface(slot: String, braking: Boolean): Surface = when (slot) {
        "paint", "skin" -> Surface(paint, finish.metal, finish.reflect, finish.gloss)
        "accent"        -> Surface(accent, finish.metal, finish.reflect, finish.gloss)
        "lamp"          -> Surface(lamps, 0f, 0.10f, 1f, 2.5f)
        "headlight"     -> Surface(lamps, 0f, 0.2f, 1f, 1.2f)
        "glass"         -> Surface(GLASS.cpy().mul(1f - tint), 0f, 0.09f, 1f)      // darker the higher the tint
        "tyre"          -> Surface(TYRE, 0f, 0.03f, 0.15f)
        "well"          -> Surface(TYRE, 0.2f, 0.03f, 0.3f)
        "steel"         -> Surface(STEEL, 0.7f, 0.2f, 0.6f)
        "caliper"       -> Surface(caliper, 0f, 0.05f, 0.7f)
        "rim"           -> Surface(rim, 0.8f, 0.20f, 0.75f)
        // The arch ring follows the paint when [paintedArches] is set, otherwise the trim.
        "flare"         -> if (paintedArches) Surface(paint, finish.metal, finish.reflect, finish.gloss) else Surface(TRIM, 0f, 0.05f, 0.5f)
        "plate"         -> Surface(PLATE, 0f, 0.04f, 0.4f)
        "case"          -> Surface(CASE, 0f, 0.04f, 0.40f)
        "spring"        -> Surface(SPRING, 0.10f, 0.10f, 0.8f)
        "chrome"        -> Surface(CHROME, 1f, 0.50f, 0.9f)
        "carbon"        -> Surface(CARBON, 0.2f, 0.09f, 0.85f)
        "taillight"     -> Surface(TAILLIGHT, 0f, 0.15f, 1f, if (braking) 5f else 1.6f)
        "ring"          -> Surface(accent, 0.3f, 0.10f, 0.7f)
        "white"         -> Surface(WHITEWALL, 0f, 0.03f, 0.2f)
        else            -> Surface(TRIM, 0f, 0.04f, 0.4f)
    }

    /**
     * The span of the racing [stripe] kit. Any value other than "single" or "twin" gives an
     * out-of-range span, so no stripe is drawn.
     */
    fun stripeSpan(): Pair<Float, Float> = when (stripe) {
        "twin"   -> 0.06f to 0.30f
        "single" -> 0.00f to 0.19f
        else     -> 9f to 0f
    }

    /**
     * Fixed colours shared by every CarLook. Only GLASS is copied before use, because mul changes
     * the colour it is called on and the shared constant must keep its zero-tint value. With the
     * default tint of 0.85, the glass is GLASS scaled by 0.15, so its red becomes 0.34 × 0.15 =
     * 0.051.
     */
    private companion object {
        /** The kit ids that count as exhausts. */
        val EXHAUSTS: List<String> = listOf("quad", "centre", "sidepipes")

        /** Glass colour at zero tint. */
        val GLASS: Color = Color(0.34f, 0.37f, 0.40f, 1f)

        /**
         * Used only by the chrome slot, the one slot with a full metal value of 1.
         */
        val CHROME: Color = Color(0.60f, 0.60f, 0.62f, 1f)
        /**
         * Colour of the carbon slot.
         */
        val CARBON: Color = Color(0.13f, 0.13f, 0.14f, 1f)
        /**
         * Colour of the steel slot.
         */
        val STEEL: Color = Color(0.20f, 0.20f, 0.22f, 1f)
        /**
         * Colour of the spring slot.
         */
        val SPRING: Color = Color(0.85f, 0.10f, 0.06f, 1f)
        /**
         * Colour of the case slot.
         */
        val CASE: Color = Color(0.42f, 0.40f, 0.28f, 1f)
        /**
         * Colour of the white slot.
         */
        val WHITEWALL: Color = Color(0.90f, 0.90f, 0.87f, 1f)
        /**
         * Taillight colour, which stays the same while braking. Only the slot's fifth value
         * changes, from 1.6 to 5.
         */
        val TAILLIGHT: Color = Color(0.80f, 0.02f, 0.02f, 1f)
        /**
         * Colour of the plate slot.
         */
        val PLATE: Color = Color(0.80f, 0.80f, 0.75f, 1f)
        /**
         * Shared by the tyre and well slots, which differ only in their three numbers.
         */
        val TYRE: Color = Color(0.09f, 0.09f, 0.095f, 1f)
        /**
         * Fallback for any unknown slot name, and used by flare when paintedArches is false.
         */
        val TRIM: Color = Color(0.10f, 0.10f, 0.11f, 1f)
    }
}
