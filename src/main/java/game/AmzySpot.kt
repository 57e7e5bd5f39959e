/*
 * Screen placements for Amzy, read by place() for the foot point and the apparent size.
 */
package game

/** Where Amzy stands on each screen: y is the foot's screen height out of 720, height its drawn size. */
enum class AmzySpot(val y: Float, val height: Float) {
    HOME(131f, 296f), RESULT(138f, 302f), CRASH(138f, 302f),
    MISSIONS(147f, 235f), CONTROLLER(137f, 288f),
    GARAGE(357f, 268f), PARTS(208f, 270f),
}
