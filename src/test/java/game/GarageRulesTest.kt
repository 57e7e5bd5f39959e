/*
 * Checks the garage's rules without a race. A Profile under a fresh nanoTime-suffixed name reads
 * and stores Part choices, and Part.optionsFor filters by a CarModel's kits. Option gains and
 * upgrade levels add into performance, and Stance derives wheel geometry from Mods. The Stance
 * tests that call dispose run inside Desktop.gl.
 */
package game

import com.badlogic.gdx.math.Vector3
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules the garage rests on: Part's stored choices and options, and how Stance fits them. */
class GarageRulesTest {
    /**
     * Touching Desktop starts the shared GL window before any test in the class runs.
     */
    init { Desktop }

    /**
     * A bare CarModel with four wheels at x ±0.8, z ±1.3. kits maps each given name to an empty
     * list, which is all that optionsFor looks at.
     */
    private fun model(kits: Set<String> = emptySet()) = CarModel(
        emptyList(), emptyList(), listOf(Vector3(-.8f, .33f, -1.3f), Vector3(.8f, .33f, -1.3f),
            Vector3(-.8f, .33f, 1.3f), Vector3(.8f, .33f, 1.3f)),
        .33f, Vector3(-.9f, 0f, -2.2f), Vector3(.9f, 1.3f, 2.2f),
        kits.associateWith { emptyList() }, emptyMap(), .22f, .24f)

    @Test fun aStoredIdNoOptionHasReadsTheStandard() {
        // The nanoTime suffix gives each run a profile name no earlier run stored.
        val profile = Profile("test-garage-${System.nanoTime()}")
        assertEquals(Part.TYRE.standard, profile.chosen(Part.TYRE))
        // An Option that is not in Part.TYRE.options is accepted, but reading the part back yields
        // the standard, road.
        profile.use(Part.TYRE, Option("gone", "Gone"))
        assertEquals("road", profile.chosen(Part.TYRE).id)
        profile.use(Part.TYRE, Part.TYRE.options.first { it.id == "slick" })
        assertEquals("slick", profile.chosen(Part.TYRE).id)
    }

    @Test fun tintLabelsGoFromClearestToDarkestGlass() {
        val profile = Profile("test-tint-${System.nanoTime()}")
        // Each option is applied in turn and look().tint is recorded. Sorting ascending must give
        // Light smoke, Dark smoke, Limo, so a lower tint means clearer glass.
        val drawn = Part.TINT.options.map { profile.use(Part.TINT, it); it.label to profile.look().tint }
        assertEquals(listOf("Light smoke", "Dark smoke", "Limo"), drawn.sortedBy { it.second }.map { it.first })
    }

    @Test fun optionsForHidesKitsTheModelLacks() {
        // Quad, centre and side pipes each need their kit, so a kitless model keeps only stock.
        // Tyres need no kits, so all of them pass.
        assertEquals(listOf("stock"), Part.EXHAUST.optionsFor(model()).map { it.id })
        assertEquals(listOf("stock", "quad"), Part.EXHAUST.optionsFor(model(setOf("quad"))).map { it.id })
        assertEquals(Part.TYRE.options, Part.TYRE.optionsFor(model()))
    }

    @Test fun gainsReachPerformance() {
        val profile = Profile("test-gains-${System.nanoTime()}")
        val stock = profile.performance()
        val slick = Part.TYRE.options.first { it.id == "slick" }
        profile.use(Part.TYRE, slick)
        // Engine level 3 adds 12 to top speed on top of the slick's own gain, and leaves handling
        // to the tyre alone.
        profile.setLevel(Upgrade.ENGINE, 3)
        assertEquals(stock.handling + slick.gain.handling, profile.performance().handling, 1e-4f)
        assertEquals(stock.topSpeed + slick.gain.topSpeed + 12f, profile.performance().topSpeed, 1e-4f)
    }

    @Test fun stockModsKeepTheModelsStance() {
        val m = model()
        val s = Stance(m, Mods())
        assertEquals(m.wheels, s.hubs)
        assertEquals(listOf(m.rimRadius, m.wheelRadius, m.tyreWidth, m.width, 0f),
            listOf(s.rimRadius, s.tyreRadius, s.tyreWidth, s.width, s.lift))
        assertFalse(s.ownTyre || s.offRoad)
        assertTrue(s.tyre.isEmpty() && s.wells.isEmpty() && s.chassis.isEmpty())
    }

    @Test fun sizeTyreAndRideChangeTheStanceAsTheirDataSays() = Desktop.gl {
        val m = model()
        Stance(m, Mods(size = "plus2")).run {
            // plus2 adds 2 × 0.0127 m, which is half an inch of radius per inch, 0.0254 m in all.
            // The tyre's outer radius stays the model's.
            assertEquals(m.rimRadius + 2 * 0.0127f, rimRadius, 1e-5f)
            assertEquals(m.wheelRadius, tyreRadius, 1e-5f)
            assertTrue(ownTyre); dispose()
        }
        Stance(m, Mods(tyre = "monster")).run {
            // Monster tyres scale the radius by 1.7 and the width by 2. The hub rises by exactly
            // the radius gained, so the tyre's bottom stays where it was, and lift covers at least
            // that rise.
            assertEquals(m.wheelRadius * 1.7f, tyreRadius, 1e-5f)
            assertEquals(m.tyreWidth * 2f, tyreWidth, 1e-5f)
            assertEquals(m.wheels[0].y + tyreRadius - m.wheelRadius, hubs[0].y, 1e-5f)
            assertTrue(width > m.width && lift >= tyreRadius - m.wheelRadius && offRoad); dispose()
        }
        Stance(m, Mods(ride = "lifted")).run {
            // Lifted raises the body by 0.15 and adds chassis and well parts. Lowered gives
            // negative lift and stays on-road.
            assertEquals(0.15f, lift, 1e-5f)
            assertTrue(offRoad && chassis.isNotEmpty() && wells.isNotEmpty()); dispose()
        }
        Stance(m, Mods(ride = "lowered")).run { assertTrue(lift < 0f && !offRoad); dispose() }
    }
}
