/*
 * Loads the real route, piece records and corridor and checks what they answer: place names across
 * the wrap, where billboards are allowed, the curb spans the ground shader receives, and the trees
 * kept in each corridor section. The last test checks how CarModel reads a binary car file. Checks
 * that need GL run inside Desktop.gl.
 */
package game

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.utils.BufferUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder

/** The loaders' rules: the route's checks and queries, the corridor records, the car file layout. */
class WorldLoadTest {
    /**
     * Naming Desktop forces its object initializer to run when each test instance is built, before
     * any test body.
     */
    init { Desktop }

    @Test fun routePassesItsChecksAndAnswersPlaces() {
        val route = Route()
        assertEquals(24, route.size)
        assertEquals("Thondayad", route.place(100f))
        assertEquals("Mathara Toll Plaza", route.place(route.southToll - 150f))
        assertEquals("Mathara Toll Plaza", route.place(route.northToll + 40f))
        // Distances wrap around the route, backwards too.
        assertEquals(route.place(5400f), route.place(5400f + 24 * PIECE))
        // A distance of -300 wraps back to the route's end, whose place is Thalappara.
        assertEquals("Thalappara", route.place(-300f))
        assertEquals("Thondayad", route.place(5700f)) // 210 m ahead across the seam, Thalappara 300 m back
        // Piece indices wrap too: index 25 is piece 1 of the 24.
        assertEquals(route.left(25), route.left(1))
        assertFalse(route.allowsBillboard(2500f)) // on a river span
        assertFalse(route.allowsBillboard(route.crossings[0] + 10f)) // beside a structure
        assertTrue(route.allowsBillboard(700f))
    }

    @Test fun curbSpansRunOnIntoTheNextLap() = Desktop.gl {
        val shader = groundShader()
        shader.bind()
        Route().bindCurbs(shader, 5400f)
        val curbs = BufferUtils.newFloatBuffer(4)
        // Reads the four uniform floats back. Spans are relative to the 5400 passed, so 5300 -
        // 5400 = -100. The next lap's 20 m starts at 5780, so a lap is 5760 m.
        Gdx.gl.glGetUniformfv(shader.handle, shader.fetchUniformLocation("u_curbs", true), curbs)
        // [5300, 5740] behind and ahead, then the next lap's [20, 460] at 5780 to 6220.
        assertEquals(listOf(-100f, 340f, 380f, 820f), List(4) { curbs[it] })
        shader.dispose()
    }

    @Test fun corridorRecordsEndExactlyAndCutTrees() = Desktop.gl {
        val route = Route()
        val pieces = route.names.associateWith(::load)
        val sections = loadCorridor(route, pieces)
        assertEquals(route.size, sections.size)
        sections.forEachIndexed { i, s ->
            val all = pieces.getValue(route.left(i)).trees + pieces.getValue(route.right(i)).trees
            // A section's trees are a subset of its left and right pieces' trees: the records may
            // cut trees but never add them.
            assertTrue(all.containsAll(s.trees))
        }
        assertTrue(sections.any { s -> s.details != null })
    }

    @Test fun carFileLayoutGivesMeshesWheelsAndKitTips() = Desktop.gl {
        // createTempFile gives a unique name; deleting that file and making a directory in its
        // place gives an empty folder.
        val dir = File.createTempFile("cars", "").apply { delete(); mkdirs() }
        fun write(name: String, header: String, vararg meshes: Pair<FloatArray, ShortArray>) {
            val json = header.toByteArray()
            // The layout is a 4-byte little-endian JSON length, then the JSON, then each mesh's
            // floats (4 bytes each) and shorts (2 bytes each) in header order. Each tri adds 21
            // floats (3 vertices of 7) and 3 indices.
            val size = 4 + json.size + meshes.sumOf { it.first.size * 4 + it.second.size * 2 }
            val out = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN).putInt(json.size).put(json)
            meshes.forEach { (v, i) -> v.forEach { out.putFloat(it) }; i.forEach { out.putShort(it) } }
            File(dir, name).writeBytes(out.array())
        }
        // One triangle per mesh: x, y, z, normal, ao.
        fun tri(r: Float, x: Float) = floatArrayOf(x, 0f, r, 1f, 0f, 0f, 1f, -x, r, 0f, 1f, 0f, 0f, 1f, 0f, 0f, 0f, 1f, 0f, 0f, 1f) to
            shortArrayOf(0, 1, 2)
        write("t.car", """{"radius":0.4,"wheels":[[-0.8,0.4,-1.3],[0.8,0.4,-1.3]],"min":[-0.9,0,-2],"max":[0.9,1.3,2.1],
            "meshes":[{"part":"body","slot":"paint","v":3,"i":3},{"part":"wheel","slot":"tyre","v":3,"i":3},
            {"part":"wheel","slot":"rim","v":3,"i":3}]}""", tri(1f, .5f), tri(.4f, .12f), tri(.2f, .1f))
        write("t_kit.car", """{"tips":{"quad":[[0.3,0.3,2.2],[-0.3,0.3,2.2]]},
            "meshes":[{"part":"quad","slot":"chrome","v":3,"i":3}]}""", tri(1f, .1f))
        // Only t.car is passed, yet the kits and tips come from t_kit.car, written beside it.
        val model = CarModel.load(Gdx.files.absolute(File(dir, "t.car").path))
        assertEquals(listOf(1, 2), listOf(model.body.size, model.wheel.size))
        // Length is max z minus min z: 2.1 - (-2) = 4.1.
        assertEquals(4.1f, model.length, 1e-5f)
        // The rim bound (0.2) is clamped to 62% of the wheel radius; the tyre's |x| gives its width.
        assertEquals(0.248f, model.rimRadius, 1e-5f)
        // The tyre triangle spans x from -0.12 to 0.12, which is 0.24 wide.
        assertEquals(0.24f, model.tyreWidth, 1e-5f)
        assertEquals(setOf("quad"), model.kits.keys)
        assertEquals(2, model.tips.getValue("quad").size)
        model.dispose()
    }
}
