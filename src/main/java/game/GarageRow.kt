package game

// The garage's three rows: the car, its colour, and the part sections.
enum class GarageRow(val label: String) { CAR("Car"), COLOUR("Colour"), PARTS("Parts") }
