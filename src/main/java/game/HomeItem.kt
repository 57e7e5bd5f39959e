/*
 * Each home-screen item carries its Button; GarageView returns home with GARAGE focused.
 */
package game

// The items on the home screen.
enum class HomeItem(val button: Button) {
    ENDLESS(Button("flag", "Endless run")),
    SPLIT(Button("users", "Split screen")),
    GARAGE(Button("wrench", "Garage")),
    BILLBOARDS(Button("photo", "Billboards"))
}
