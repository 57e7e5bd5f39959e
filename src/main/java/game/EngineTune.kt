/*
 * Holds idle and redline rpm and the per-gear speed-ratio thresholds that EngineRevs shifts at.
 */
package game

class EngineTune(val idle: Float, val redline: Float, vararg val gears: Float)
