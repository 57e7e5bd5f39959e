/*
 * Lists traffic models with their dimensions and weights, and picks a random model for a lane from
 * weighted per-lane lists built once.
 */
package game

import kotlin.random.Random

/** Traffic vehicle models: model file, length, width and spawn weight. */
enum class TrafficKind(val file: String, val length: Float, val width: Float, val share: Int) {
	E46("e46", 4.5f, 1.8f, 6), M3("m3_lo", 4.4f, 1.70f, 4), GCLASS("gclass_lo", 4.75f, 1.9f, 4),
	RICKSHAW("rickshaw", 2.7f, 1.35f, 0), BIKE("bike", 2.06f, 0.86f, 0),
	TRUCK("tata", 15.3f, 2.45f, 4), BUS("kbus", 11.0f, 2.50f, 5),
	MUSTANG("mustang_lo", 4.6f, 1.80f, 2), PORSCHE("porsche_lo", 4.2f, 1.85f, 1), URUS("urus_lo", 4.95f, 2.0f, 1);
	companion object {
		// Each kind appears in the deck as often as its share. Lane 0 adds rickshaws and bikes, each twice
		// the deck size; lane 1 adds one rickshaw and two bikes; lane 2 uses the plain deck.
		private val deck = entries.flatMap { kind -> List(kind.share) { kind } }
		/**
		 * Shares sum to 27, so lane 0 holds 135 entries, and rickshaws and bikes each come up 40%
		 * of the time. Lane 1 holds 30, giving an E46 a 6 in 30 chance.
		 */
		private val lanes = listOf(deck + List(deck.size * 2) { RICKSHAW } + List(deck.size * 2) { BIKE }, deck + listOf(RICKSHAW, BIKE, BIKE), deck)
		/**
		 * The lane must be 0, 1 or 2; any other value fails on the list index.
		 */
		fun pick(random: Random, lane: Int) = lanes[lane].random(random)
	}
}
