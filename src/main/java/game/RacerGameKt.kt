/*
 * Builds a driver for previewing the profile's car, using its performance, its model size and its
 * look.
 */
package game

/** Driver with the profile's car and look, starting from the START value
 * (0 when unset or not a number). */
internal fun previewDriver(app: App): RoadScene.Driver {
    val model = app.model(carSpec(app.profile.car))
    val driver = Race(app.profile.performance(), model.width, model.length, 7, true,
        start = System.getenv("START")?.toFloatOrNull() ?: 0f)
    return RoadScene.Driver(driver, model, app.profile.look())
}
