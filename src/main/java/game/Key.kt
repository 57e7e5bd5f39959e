/*
 * The menu navigation inputs, a closed set of six values.
 */
package game

enum class Key { UP, DOWN, LEFT, RIGHT, OK, BACK }
