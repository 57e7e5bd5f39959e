/*
 * Stores the player's profile in a libGDX preferences file and derives a car's look and
 * performance from it. Per-car settings live under keys made from the car id plus the part or
 * upgrade, while mission flags are shared by all cars. Every setter goes through save, so each
 * change is written to disk at once.
 */
package game

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.Preferences
import com.badlogic.gdx.graphics.Color

/** Persists the player profile: fitted parts, upgrade levels, finished missions and the chosen car. */
class Profile(name: String =
    if (System.getenv("SHOT") == null) "profile" else "preview-profile",
) {
    /**
     * When the SHOT environment variable is set, the default name opens a separate store, so those
     * runs leave the main profile untouched.
     */
    private val prefs = Gdx.app.getPreferences(name)

    /** The id of the selected car, resolved through the catalog. */
    var car: String
        get() = carSpec(prefs.getString("car", "")).id
        set(value) = save { it.putString("car", value) }

    /** The stored best result (0 when none is stored). */
    var best: Float
        get() = prefs.getFloat("best", 0f)
        set(value) = save { it.putFloat("best", value) }

    /** The variant fitted in a build slot for a car; the part's standard when none is chosen. */
    fun chosen(part: Part, id: String = car): Option {
        val chosen = prefs.getString("use.$id.$part", "")
        // A stored id that matches none of the part's options falls back to the standard variant.
        return part.options.find { it.id == chosen } ?: part.standard
    }

    /**
     * A car never upgraded reads level 0.
     */
    fun level(upgrade: Upgrade): Int = prefs.getInteger("up.$car.$upgrade", 0)

    fun missionDone(index: Int): Boolean = prefs.getBoolean("mission.$index")

    /**
     * Writes go to the selected car, while chosen and look can read any car by id.
     */
    fun use(part: Part, option: Option) = save { it.putString("use.$car.$part", option.id) }

    fun finishMission(index: Int) = save { it.putBoolean("mission.$index", true) }

    fun setLevel(upgrade: Upgrade, level: Int) = save { it.putInteger("up.$car.$upgrade", level) }

    /** The visual look of a car, built from its fitted parts. */
    fun look(id: String = carSpec(car).id): CarLook {
        // Parts without a colour render white, but glow keeps its null.
        fun colorOf(part: Part) = chosen(part, id).color ?: Color.WHITE
        // Finish.valueOf throws unless the finish id, uppercased, names a Finish constant; tint
        // maps smoke to 0.45, dark to 0.75, anything else to 0.97.
        return CarLook(
            paint = colorOf(Part.PAINT),
            accent = colorOf(Part.ACCENT),
            finish = Finish.valueOf(chosen(Part.FINISH, id).id.uppercase()),
            rim = colorOf(Part.RIM),
            caliper = colorOf(Part.CALIPER),
            tint = when (chosen(Part.TINT, id).id) {
                "smoke" -> 0.45f
                "dark" -> 0.75f
                else -> 0.97f
            },
            glow = chosen(Part.GLOW, id).color,
            stripe = chosen(Part.STRIPE, id).id,
            lamps = colorOf(Part.LAMPS),
            mods = Mods(chosen(Part.WHEEL, id).id, chosen(Part.SIZE, id).id, chosen(Part.TYRE, id).id,
                chosen(Part.RIDE, id).id, chosen(Part.FENDERS, id).id != "none"),
            kits = Part.entries.flatMap { chosen(it, id).kits },
            paintedArches = chosen(Part.FENDERS, id).id == "paint",
        )
    }

    /** The car's current numbers: its base plus the levels and fitted parts. */
    fun performance(): Performance {
        // Engine level 3 with brakes level 2 adds 12 top speed and 6 braking to the base.
        var p = carSpec(car).base + Performance(
            topSpeed = 4f * level(Upgrade.ENGINE),
            acceleration = 1f * level(Upgrade.ACCELERATION),
            handling = 0.6f * level(Upgrade.HANDLING),
            braking = 3f * level(Upgrade.BRAKES),
        )
        // Every part adds its gain, including standard variants when nothing is fitted.
        for (part in Part.entries) p += chosen(part).gain
        return p
    }

    private fun save(change: (Preferences) -> Unit) {
        change(prefs)
        // Flushing after every change keeps the file in step without a separate save call.
        prefs.flush()
    }
}
