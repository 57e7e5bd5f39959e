/*
 * Lists the four upgradeable car stats, each in one of two groups, with a menu label and an icon
 * name; MAX is one constant for the whole enum.
 */
package game

enum class Upgrade(val group: Group, val label: String, val icon: String) {
    ENGINE(Group.ENGINE, "Top speed", "gauge"),
    ACCELERATION(Group.ENGINE, "Acceleration", "zap"),
    HANDLING(Group.SUSPENSION, "Handling", "arrow-left-right"),
    BRAKES(Group.SUSPENSION, "Brakes", "circle-stop");

    companion object {
        const val MAX = 5
    }
}
