package game

/**
 * This is the length of one route piece, so a route spans size × PIECE.
 */
const val PIECE = 240f
