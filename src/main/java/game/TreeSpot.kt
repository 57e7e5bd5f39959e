package game

/** Placement of a tree: position, size and variant. */
internal class TreeSpot(val x: Float, val y: Float, val z: Float, val size: Float, val kind: Int)
