package game

/** Tyre dimensions: radius, width, knobs and track. */
internal class TyreKind(val radius: Float, val width: Float, val knobs: Float, val track: Float = 0f)
