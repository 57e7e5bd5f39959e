/*
 * One screen of the app: frame advances and draws it by dt, then returns the view to run next
 * frame.
 */
package game

interface View {
    fun frame(dt: Float): View
}
