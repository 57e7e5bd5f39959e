/*
 * Holds two fixed float values, radius and half, set at construction.
 */
package game

class Reach(val radius: Float, val half: Float)
