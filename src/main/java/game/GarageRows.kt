/*
 * Builds the editable rows of one garage section from the current car's model and its fitted
 * wheel. GarageView rebuilds the list every frame, both to edit and to draw it.
 */
package game

// Rows for a section: every part with more than one option on this model, then every upgrade
// in the section.
fun rowsFor(group: Group, app: App): List<Row> {
    val model = app.model(carSpec(app.profile.car))
    // With stock wheels, rim and caliper rows appear only if the model's wheel has those slots.
    val basicWheels = app.profile.chosen(Part.WHEEL).id == "stock"
    val wheelSlots = model.wheel.map { it.slot }
    // Paint is left out, since the garage's colour row picks it.
    val fits = Part.entries.filter { part ->
        part != Part.PAINT && part.group == group &&
            part.optionsFor(model).size > 1 &&
            (!basicWheels || when (part) {
                Part.RIM -> "rim" in wheelSlots
                Part.CALIPER -> "caliper" in wheelSlots
                else -> true
            })
    }.map { Row.Fit(it) }
    val tunes = Upgrade.entries.filter { it.group == group }.map { Row.Tune(it) }
    return fits + tunes
}
