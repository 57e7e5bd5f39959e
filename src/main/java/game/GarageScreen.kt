/*
 * Renders the garage screen each frame with immediate-mode draw calls: picker draws the car, paint
 * and part-group rows, rows draws one group's fit and tuning lines plus an option strip for the
 * focused line, and stats draws the performance bars. On the web every drawn choice also registers
 * a click target. A target either calls a GarageView or profile method directly or taps a pad key,
 * so clicks and controller input share the same key handling. The only state kept between frames
 * is the eased bar heights, so stats must be called every frame for them to animate.
 */
package game

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.utils.Align

/**
 * Draws the garage: the car, colour and parts picker, the part and tuning rows, and the stats
 * strip. Web clicks and controller input both act through [GarageView] or the pads.
 */
internal class GarageScreen(private val app: App, private val garage: GarageView) {
    private val ui = app.ui
    /**
     * Displayed fraction for each stat bar, indexed in Upgrade.entries order; it starts at 0, so
     * the bars grow in the first time the screen is shown.
     */
    private val bars = FloatArray(4)

    /**
     * car and colour index CARS and the paint options, and section indexes Group.entries.
     */
    fun picker(row: GarageRow, car: Int, colour: Int, section: Int) {
        val spec = CARS[car]
        val swatch = Part.PAINT.options[colour]

        // Shaded backdrop behind the car name, fading out towards the top.
        ui.band(0f, 320f, 610f, 400f, Ink.shade, 0f, Ink.clear)
        ui.icon("wrench", 72f, 652f, 34f, Ink.yellow)
        ui.text(ui.action, "GARAGE", 101f, 652f, Ink.yellow)
        // If the label has no space, both substringAfter and substringBefore return the whole
        // label, so it is drawn twice.
        val name = spec.label.substringAfter(' ').uppercase()
        // Shrinks the title to fit 390 units, capped at 1.35; a name 400 wide at scale 1 gets size
        // 0.975.
        val size = minOf(1.35f, 390f / ui.width(ui.title, name))
        ui.text(ui.body, spec.label.substringBefore(' ').uppercase(), 57f, 565f, Ink.white, scaleX = 1.18f)
        ui.text(ui.title, name, 53f, 504f, scaleX = size)
        ui.icon("circle-check", 71f, 429f, 32f, Ink.green)
        ui.text(ui.body, "Selected", 99f, 429f, Ink.green, scaleX = 1.1f)

        ui.rect(0f, 0f, UI_W, 320f, Ink.panel)
        ui.rect(0f, 319f, UI_W, 2f, Ink.line)

        val carActive = row == GarageRow.CAR
        // Detail is 1-based, so index 2 of eight cars reads "3 of 8".
        rowLabel(row, GarageRow.CAR, 264f, "${car + 1} of ${CARS.size}")
        CARS.forEachIndexed { i, c ->
            val x = centre(i, CARS.size)
            val active = car == i
            tile(x, 264f, 109f, 72f, active, carActive)
            ui.artwork("previews/${c.id}.png", x, 261f, if (active) 114f else 111f, if (active) 57f else 55f)
            if (active) {
                ui.rect(x + 24f, 238f, 26f, 26f, Ink.black)
                ui.icon("check", x + 37f, 251f, 23f, Ink.green)
            }
            if (ui.web) ui.target(x - 55f, 228f, 110f, 72f) { garage.choose(GarageRow.CAR, i) }
        }

        rowLabel(row, GarageRow.COLOUR, 176f, swatch.label)
        val colours = Part.PAINT.options
        colours.forEachIndexed { i, c ->
            val x = centre(i, colours.size)
            val active = colour == i
            tile(x, 176f, 68f, 53f, active, row == GarageRow.COLOUR)
            // Every paint option must carry a colour; a null colour here throws
            // IllegalArgumentException.
            ui.rect(x - 30f, 153f, 60f, 46f, requireNotNull(c.color))
            // Light paints get a black check so it stays visible against the swatch.
            if (active) ui.icon("check", x, 176f, 32f, if (c.id in LIGHT_PAINTS) Ink.black else Ink.white)
            if (ui.web) ui.target(x - 35f, 146f, 70f, 60f) { garage.choose(GarageRow.COLOUR, i) }
        }

        rowLabel(row, GarageRow.PARTS, 105f)
        Group.entries.forEachIndexed { i, group ->
            val x = centre(i, Group.entries.size)
            // Unlike cars and paints, a tab is only highlighted while the parts row has focus.
            val active = row == GarageRow.PARTS && section == i
            ui.rect(x - 74f, 80f, 148f, 50f, if (active) Ink.yellow else TILE)
            val scale = if (group == Group.SUSPENSION) 0.88f else 1.06f
            // Centres the icon plus label: the scaled label width plus 32 units for the icon,
            // halved and taken from the tab centre.
            val left = x - ((ui.width(ui.small, group.label) * scale) + 32f) / 2f
            ui.icon(group.icon, left + 12f, 105f, 23f, if (active) Ink.black else Ink.white)
            ui.text(ui.small, group.label, left + 32f, 105f, if (active) Ink.black else Ink.white, scaleX = scale)
            if (ui.web) ui.target(x - 74f, 80f, 148f, 50f) {
                garage.choose(GarageRow.PARTS, i)
                app.pads.tap(Key.OK) // clicking a tab also opens its category
            }
        }

        val ok = if (row == GarageRow.PARTS) "Open" else "Done"
        controls(if (row == GarageRow.PARTS) "Browse" else "Change", ok, "Home")
    }

    /**
     * Row label on the left, highlighted with arrows when its row has focus; on the web, clicking
     * it focuses that row.
     */
    private fun rowLabel(
        focus: GarageRow,
        row: GarageRow,
        y: Float,
        detail: String = "",
    ) {
        val active = focus == row
        val color = if (active) Ink.black else Ink.white
        // The taller band leaves room for the detail line, which lets the label move up 13 units
        // and the detail sit 16 below the centre.
        val height = if (detail.isEmpty()) 50f else 72f
        if (active) {
            ui.band(47f, y - height / 2f, 133f, height, Ink.yellow, 11f)
            ui.icon("chevron-left", 211f, y, 40f, Ink.yellow)
            ui.icon("chevron-right", 1200f, y, 40f, Ink.yellow)
            if (ui.web) {
                // Arrow clicks tap LEFT or RIGHT instead of changing the choice, so they behave
                // exactly like the keys.
                ui.target(189f, y - 25f, 44f, 50f) { app.pads.tap(Key.LEFT) }
                ui.target(1177f, y - 25f, 48f, 50f) { app.pads.tap(Key.RIGHT) }
            }
        }
        ui.text(ui.action, row.label.uppercase(), 118f, y + if (detail.isEmpty()) 0f else 13f, color, Align.center, 0.92f)
        if (detail.isNotEmpty()) ui.text(ui.small, detail, 118f, y - 16f, if (active) color else Ink.soft, Align.center)
        if (ui.web) ui.target(47f, y - height / 2f, 141f, height) { garage.selectRow(row) }
    }

    /** Selection tile whose edge colour shows whether it is chosen and whether its row has focus. */
    private fun tile(x: Float, y: Float, w: Float, h: Float, active: Boolean, focus: Boolean) {
        // Chosen in the focused row: yellow edge, a 3-unit outer ring and a 5-unit border; chosen
        // elsewhere: soft 2-unit edge; unchosen: a plain TILE block with no inner fill.
        val edge = when {
            active && focus -> Ink.yellow
            active -> Ink.soft
            else -> TILE
        }
        if (active && focus) ui.rect(x - w / 2f - 3f, y - h / 2f - 3f, w + 6f, h + 6f, Ink.yellow)
        val border = if (active && focus) 5f else 2f
        ui.rect(x - w / 2f, y - h / 2f, w, h, edge)
        if (active) ui.rect(x - w / 2f + border, y - h / 2f + border, w - border * 2f, h - border * 2f, ACTIVE)
    }

    private fun controls(horizontal: String, ok: String, back: String) {
        // The web layout draws clickable OK and back buttons and returns early, so the horizontal
        // hint is only shown for controllers.
        if (ui.web) {
            ui.text(ui.small, "Click a choice or use the arrow keys", 60f, 39f, Ink.soft)
            ui.band(887f, 14f, 149f, 49f, Ink.yellow)
            ui.text(ui.body, ok.uppercase(), 966f, 39f, Ink.black, Align.center)
            ui.target(887f, 14f, 159f, 49f) { app.pads.tap(Key.OK) }
            ui.band(1056f, 14f, 152f, 49f, TILE)
            ui.icon("arrow-left", 1081f, 39f, 23f)
            ui.text(ui.small, back.uppercase(), 1150f, 39f, Ink.white, Align.center)
            ui.target(1056f, 14f, 162f, 49f) { app.pads.tap(Key.BACK) }
            return
        }
        ui.icon("arrow-up-down", 70f, 39f, 26f, Ink.yellow)
        ui.text(ui.body, "Switch row", 95f, 39f)
        ui.icon("arrow-left-right", 357f, 39f, 29f, Ink.yellow)
        ui.text(ui.body, horizontal, 386f, 39f)
        ui.text(ui.body, ui.selectKey, 698f, 39f, Ink.yellow)
        ui.text(ui.body, ok, 751f, 39f)
        ui.text(ui.body, ui.backKey, 1040f, 39f, Ink.yellow)
        ui.text(ui.body, back, 1126f, 39f)
    }

    // --- Line editors --------------------------------------------------------------------------

    private fun header(label: String) {
        ui.band(0f, 79f, 484f, 641f, Ink.shade, 0f)
        ui.text(ui.title, label.uppercase(), 50f, 641f)
    }

    private fun line(i: Int, icon: String, name: String, value: String, active: Boolean) {
        val y = 545f - i * 65f
        val color = if (active) Ink.black else Ink.white
        if (active) ui.band(42f, y - 28f, 391f, 56f, Ink.yellow)
        ui.icon(icon, 79f, y, 27f, color)
        ui.text(ui.body, name, 110f, y, color)
        // The value is scaled down to the room left after the name: a name 120 wide leaves 163, so
        // a value 200 wide is drawn at 0.815.
        val fit = 283f - ui.width(ui.body, name)
        ui.text(ui.body, value, 414f, y, if (active) color else Ink.soft, Align.right, minOf(1f, fit / ui.width(ui.body, value)))
    }

    fun rows(group: Group, rows: List<Row>, focus: Int) {
        header(group.label)
        rows.forEachIndexed { i, row ->
            val active = i == focus
            // Pairs each row's icon with its name and current value: the chosen option's label for
            // a fit, or "level / 5" for a tune.
            val value = when (row) {
                is Row.Fit -> row.part.icon to (row.part.label to app.profile.chosen(row.part).label)
                is Row.Tune -> row.upgrade.icon to (row.upgrade.label to "${app.profile.level(row.upgrade)} / ${Upgrade.MAX}")
            }
            line(i, value.first, value.second.first, value.second.second, active)
            if (ui.web) ui.target(42f, 517f - i * 65f, 405f, 56f) { garage.selectPart(i) }
        }
        val profile = app.profile
        // focus must be a valid index into rows; an empty list or an out-of-range focus throws
        // here.
        when (val row = rows[focus]) {
            is Row.Fit -> {
                // Available options depend on the model of the currently chosen car.
                val options = row.part.optionsFor(app.model(carSpec(profile.car)))
                val current = profile.chosen(row.part)
                choice(current.label, 172f)
                // Options with a colour are drawn as wider, taller swatches.
                val wide = options.any { it.color != null }
                val step = if (wide) 45f else 35f
                val right = 851f
                options.forEachIndexed { i, o ->
                    val x = right + (i - (options.size - 1) / 2f) * step - step * 0.41f
                    val lit = o == current
                    val h = if (wide) 28f else 7f
                    if (lit) ui.band(x - 3f, 109f, step - 2f, h + 6f, Ink.yellow)
                    // Colourless options become thin bars, yellow when chosen and soft otherwise.
                    ui.band(x, 112f, step - 8f, h, o.color ?: if (lit) Ink.yellow else Ink.soft)
                    // Clicking applies the option straight to the profile, not through a key tap.
                    if (ui.web) ui.target(x - 3f, 99f, step, 44f) { profile.use(row.part, o) }
                }
            }

            is Row.Tune -> {
                val level = profile.level(row.upgrade)
                choice("Level $level", 170f)
                // Five segments, matching the "/ 5" shown in the list; segments below the level
                // are lit.
                repeat(Upgrade.MAX) { i ->
                    val x = 685f + i * 68f
                    ui.band(x, 112f, 61f, 14f, if (i < level) Ink.yellow else Ink.line)
                    // Clicking segment i sets level i + 1, so clicks give 1 to 5 and never 0.
                    if (ui.web) ui.target(x - 2f, 97f, 67f, 43f) { profile.setLevel(row.upgrade, i + 1) }
                }
            }
        }
        controls("Change", "Done", "Garage")
    }

    private fun choice(label: String, y: Float) {
        val center = 855f
        ui.text(ui.action, label.uppercase(), center, y, Ink.white, Align.center)
        // Chevrons sit at least 160 units either side of 855; a label 300 wide pushes them out to
        // 195.
        val reach = maxOf(160f, ui.width(ui.action, label.uppercase()) / 2f + 45f)
        ui.icon("chevron-left", center - reach, y, 29f, Ink.yellow)
        ui.icon("chevron-right", center + reach, y, 29f, Ink.yellow)
        if (ui.web) {
            ui.target(830f - reach, y - 24f, 50f, 48f) { app.pads.tap(Key.LEFT) }
            ui.target(830f + reach, y - 24f, 50f, 48f) { app.pads.tap(Key.RIGHT) }
        }
    }

    fun stats() {
        val perf = app.profile.performance()
        // Maps each stat onto roughly 0..1; a top speed of 64 gives (64 - 34) / 60 = 0.5.
        val values = listOf(
            (perf.topSpeed - 34f) / 60f, (perf.acceleration - 3f) / 16f,
            (perf.handling - 3f) / 13f, (perf.braking - 10f) / 42f,
        )
        ui.band(507f, 610f, 695f, 80f, Ink.shade)
        // Bars ease towards their target value each frame.
        values.forEachIndexed { i, v ->
            bars[i] += (v.coerceIn(0.06f, 1f) - bars[i]) * 0.15f
            val x = 544f + i * 166f
            ui.text(ui.tag, Upgrade.entries[i].label.uppercase(), x, 663f)
            ui.band(x, 632f, 132f, 8f, Ink.line)
            ui.band(x, 632f, 132f * bars[i], 8f, Ink.yellow)
        }
    }

    /**
     * Splits 944 units starting at 233 into equal slots and returns a slot's centre; index 0 of 4
     * gives 351.
     */
    private fun centre(index: Int, count: Int) = 233f + (index + 0.5f) * 944f / count

    private companion object {
        /**
         * Paint ids whose selection check is drawn in black rather than white.
         */
        val LIGHT_PAINTS = setOf("pearl", "silver", "lime", "tangerine", "gold", "sky")
    }
}

/*
 * Two shared colours, parsed from hex, for garage tiles and the active one.
 */
internal val TILE = Color.valueOf("202d3e")
internal val ACTIVE = Color.valueOf("36465a")
