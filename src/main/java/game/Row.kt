/*
 * A Row is either a Tune holding an Upgrade or a Fit holding a Part.
 */
package game

sealed interface Row {
        data class Tune(val upgrade: Upgrade) : Row
        data class Fit(val part: Part) : Row
    }
