/*
 * Runs the garage screen. Each frame it reads pad input, either browsing the car, colour and
 * section rows or editing the open section, then renders the car and draws the UI through
 * GarageScreen. A null group means browsing. GarageScreen reports clicks back through selectRow,
 * selectPart and choose, and every choice goes straight into the profile.
 */
package game

import com.badlogic.gdx.math.MathUtils
import kotlin.math.min
import kotlin.math.sin

class GarageView(private val app: App, private var group: Group? = null, focus: Int = 0) : View {
    private val screen = GarageScreen(app, this)
    private val profile = app.profile
    private val paints = Part.PAINT.options
    private var time = 0f
    private var angle = 132f
    /**
     * When opened with a group, focus is a part index inside it; otherwise it indexes the garage
     * rows.
     */
    private var row = if (group != null) GarageRow.PARTS else GarageRow.entries[focus]
    private var part = if (group == null) 0 else focus
    private var section = group?.ordinal ?: 0
    private val spec get() = CARS[car]
    /**
     * colour's initializer reads spec, which needs car already set, so these two lines must stay
     * in this order.
     */
    private var car = CARS.indexOfFirst { it.id == profile.car }
    private var colour = paints.indexOf(profile.chosen(Part.PAINT, spec.id))

    override fun frame(dt: Float): View {
        time += dt
        val open = group
        // BACK closes an open section, or returns home with the garage item focused; either way no
        // other input is handled that frame.
        if (app.pads.hit(Key.BACK)) if (open == null) return HomeView(app, HomeItem.GARAGE) else group = null
        else if (open != null) edit(open)
        else {
            browse()
            if (app.pads.hit(Key.OK)) {
                // OK on the car or colour row goes home; on the parts row it opens the focused
                // section at its first part.
                if (row != GarageRow.PARTS) return HomeView(app)
                group = Group.entries[section]
                part = 0
            }
        }

        val look = profile.look()
        if (group == null) {
            angle = 132f + sin(time * .36f) * 4f
            app.studio(look, spec, angle, .8f, .91f, 1.23f, AmzySpot.GARAGE, time)
            app.ui.begin()
            screen.picker(row, car, colour, section)
        } else {
            val rows = rowsFor(group!!, app)
            // Clamp, because the list can shrink, for example when switching to stock wheels hides
            // the rim row.
            part = part.coerceIn(rows.indices)
            val target = (rows[part] as? Row.Fit)?.part?.angle
            // With no part angle the car turns 14 degrees per second; otherwise it eases to the
            // part's angle and sways by up to 6 degrees.
            angle = if (target == null) (angle + dt * 14f) % 360f else
                MathUtils.lerpAngleDeg(angle, target + sin(time * .7f) * 6f, min(1f, dt * 5f))
            app.studio(look, spec, angle, .91f, .12f, if (group == Group.WHEELS) 1.41f else 1.44f, AmzySpot.PARTS, time)
            app.ui.begin()
            screen.rows(group!!, rows, part)
            screen.stats()
        }
        app.ui.end()
        return this
    }

    // Moves the focus between rows, then the choice on the focused row.
    private fun browse() {
        row = GarageRow.entries[app.moveFocus(row.ordinal, GarageRow.entries.size)]
        choose(row,
            when (row) {
                GarageRow.CAR -> app.moveAcross(car, CARS.size)
                GarageRow.COLOUR -> app.moveAcross(colour, paints.size)
                GarageRow.PARTS -> app.moveAcross(section, Group.entries.size)
            })
    }

    // Set the focused row or part directly.
    internal fun selectRow(selected: GarageRow) { row = selected }
    internal fun selectPart(index: Int) { part = index }

    // Focuses the row and applies the new choice on it.
    internal fun choose(selected: GarageRow, next: Int) {
        row = selected
        when (selected) {
            GarageRow.CAR -> if (next != car) {
                car = next
                // A new car brings back the paint saved for that car before its id is stored.
                colour = paints.indexOf(profile.chosen(Part.PAINT, spec.id))
                profile.car = spec.id
            }
            GarageRow.COLOUR -> if (next != colour) { colour = next; profile.use(Part.PAINT, paints[colour]) }
            GarageRow.PARTS -> section = next
        }
    }

    private fun edit(open: Group) {
        // OK closes the section and skips editing this frame.
        if (app.pads.hit(Key.OK)) return run { group = null }
        val rows = rowsFor(open, app)
        part = app.moveFocus(part.coerceIn(rows.indices), rows.size)
        when (val row = rows[part]) {
            is Row.Fit -> {
                // Start from the fitted option, or the first when it isn't on offer.
                val options = row.part.optionsFor(app.model(spec))
                val current = options.indexOf(profile.chosen(row.part)).coerceAtLeast(0)
                val next = app.moveAcross(current, options.size)
                if (next != current) profile.use(row.part, options[next])
            }
            is Row.Tune -> {
                val level = profile.level(row.upgrade)
                // Levels 0 to 5, stepped like any other choice.
                val next = app.moveAcross(level, 6)
                if (next != level) profile.setLevel(row.upgrade, next)
            }
        }
    }
}
