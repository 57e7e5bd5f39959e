/*
 * Generates an ascending list of billboard positions from a seeded random and extends it only as
 * far as callers index. firstAfter grows the list until it passes a distance, then binary-searches
 * it.
 */
package game

import kotlin.random.Random

//  Billboard positions along the route, generated lazily from a seed with gaps
//  of 220 to 420 units.

class BillboardLayout(seed: Int, private val route: Route? = null) {
    private val random = Random(seed)
    //  Grows on demand and stays ascending, so firstAfter can binary-search it.
    private val positions = arrayListOf(random.nextInt(116, 211).toFloat())

    operator fun get(index: Int): Float {
        while (positions.size <= index) {
            val previous = positions.last()
            //  Candidate gaps that keep the post clear of the ends of each 240-unit
            //  stretch and where the route allows a board.
            val gaps = (MIN_GAP..MAX_GAP).filter {
                val post = previous + it
                // With previous at 200, a gap of 250 gives offset 210 and is kept, while 270 gives
                // 230 and is dropped.
                val offset = post % PIECE
                offset >= 12f && offset <= 228f
                    && (route == null || route.allowsBillboard(post))
            }
            // random() throws on an empty list, which happens if every gap is rejected.
            positions += previous + gaps.random(random)
        }
        return positions[index]
    }

    fun firstAfter(distance: Float): Int {
        // Extends the list until its last entry is beyond distance, so the search below has an
        // answer.
        while (positions.last() <= distance) get(positions.size)
        // A miss returns -(insertion point) - 1, and -it - 1 recovers the first larger entry. A
        // hit at i gives i + 1, because an equal position is not after distance.
        return positions.binarySearch(distance).let { if (it < 0) -it - 1 else it + 1 }
    }
}
