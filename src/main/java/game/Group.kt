/*
 * Lists the garage sections in order, each with a label and an icon name; GarageView stores the
 * section by ordinal.
 */
package game

// The six sections a car can be fitted from.
enum class Group(val label: String, val icon: String) {
    WHEELS("Wheels", "disc-3"),
    SUSPENSION("Suspension", "arrow-up-down"),
    BODY("Body kit", "hammer"),
    ENGINE("Engine", "gauge"),
    PAINT("Finish", "paint-bucket"),
    LIGHTS("Lights", "lightbulb")
}
