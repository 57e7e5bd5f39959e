/*
 * Draws one frame of the road race into a given viewport, and separately a full-screen showroom of
 * a single car. A road frame always runs in the same order. aim places the chase camera from the
 * player's RaceFrame. The route then reshapes the shared RoadBend for the road under the camera.
 * After that come the sky, the ground, the road shadows, traffic, oncoming cars, the rival, the
 * player and the boost flames, and each step leaves GL depth and blend state for the next. The
 * camera, bend, world matrix and quadData are scratch shared by every step, so each step must set
 * what it reads before it draws. Everything loaded here is released in dispose.
 */
package game

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.GL20
import com.badlogic.gdx.graphics.PerspectiveCamera
import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.graphics.g2d.SpriteBatch
import com.badlogic.gdx.math.Matrix4
import com.badlogic.gdx.math.Vector2
import com.badlogic.gdx.math.Vector3
import com.badlogic.gdx.utils.Disposable
import com.badlogic.gdx.utils.ScreenUtils
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sign
import kotlin.math.sin
import kotlin.random.Random

/** The 3D stage: the driving camera, every car on the road, and the showroom. */
class RoadScene(
    private val batch: SpriteBatch,
    private val cars: CarRenderer,
    photos: BoardGallery,
) : Disposable {

    // -- world --
    // Optional: only built when Amzy.glb ships with the game.
    private val amzy: Amzy? = if (Gdx.files.internal("Amzy.glb").exists()) Amzy() else null
    /**
     * The one shader for the scenery and for every flat quad below: road shadows, glow decals and
     * boost flames all render through it.
     */
    private val ground = groundShader()
    private val scenery = Scenery(photos)
    private val sky = Texture(Gdx.files.internal("env/dusk.jpg")).apply {
        setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear)
        setWrap(Texture.TextureWrap.ClampToEdge, Texture.TextureWrap.ClampToEdge)
    }
    // behind the showroom car: the Malabar coast
    private val coast = Texture(Gdx.files.internal("env/malabar.jpg")).apply {
        setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear)
    }
    private val shadow = shadowTexture(Color.BLACK, 0.75f)
    private val glow = shadowTexture(Color.WHITE, 0.9f)
    private val flame = shadowTexture(Color.WHITE, 1f, 0f)
    /**
     * Room for 64 quads. Each quad has 4 vertices of 6 floats (x, y, z, packed colour, u, v), so
     * quadData holds 64 * 4 * 6 = 1536 floats.
     */
    private val quads = quadMesh(64)
    private val quadData = FloatArray(64 * 24)

    /** One loaded model per traffic kind, shared by every car of that kind on the road. */
    private val models = TrafficKind.entries.associateWith {
        CarModel.load(Gdx.files.internal("cars/${it.file}.car"))
    }
    // One fixed seed for the whole list, so the oncoming stream is the same every run.
    private val oncoming = Random(66).let { random -> List(ONCOMING) { TrafficKind.pick(random, it % 3) } }

    fun place(distance: Float): String = scenery.route.place(distance)

    /** The boards the world draws. */
    val billboards: Billboards get() = scenery.billboards

    /**
     * The road light. Its fogDensity goes to both the scenery draw and the ground shader's
     * u_fogDensity.
     */
    private val shot = Atmosphere(
        sunDir = Vector3(0.54f, 0.40f, -0.72f).nor(),
        sun = Vector3(2.3f, 1.13f, 0.46f),
        sky = Vector3(0.66f, 0.61f, 0.71f),
        ground = Vector3(0.18f, 0.15f, 0.19f),
        fog = HAZE, fogDensity = 0.000007f,
    )
    /** The showroom's own light, without fog. */
    private val studio = Atmosphere(
        sunDir = Vector3(0.26f, 0.48f, -0.86f).nor(),
        sun = Vector3(2.1f, 1.15f, 0.45f),
        sky = Vector3(0.86f, 0.88f, 1.05f),
        ground = Vector3(0.19f, 0.14f, 0.17f),
        fogDensity = 0f,
    )

    /**
     * Shared by the road and the showroom, and fully reconfigured by each. camera.update()
     * rebuilds the projection, which drops the off-centre terms that showroom writes in.
     */
    private val camera = PerspectiveCamera()
    /**
     * Reshaped by the route every road frame and zeroed in the showroom. It is passed to both the
     * car renderer and the ground shader.
     */
    private val bend = RoadBend()
    // scratch, allocated once rather than per frame
    private val scroll = Vector2()
    private val world = Matrix4()
    private val horizon = Vector3()

    /** A car to draw: its simulation, its model and how it is dressed. */
    class Driver(val race: Race, val model: CarModel, val look: CarLook) {
        // Recomputed on every read from the current mods, so a change of look shows up at once.
        val stance get() = model.stance(look.mods)
    }

    fun draw(x: Int, y: Int, w: Int, h: Int, me: Driver, rival: Driver?) {
        val frame = me.race.frame
        Gdx.gl.glViewport(x, y, w, h)

        // Bodies taller than 1.4 raise the camera by the excess, so the view still clears the roof.
        val roofLift = max(0f, me.model.max.y - 1.4f)
        aim(frame, w, h, me.stance.lift + roofLift)
        // Must follow aim, because it reads the camera's z (7.1 + lift behind the car). The bend
        // is sampled from the road position under the camera, not under the car.
        scenery.route.shape(frame.distance - camera.position.z, bend)
        drawSky(frame)
        drawGround(frame)
        drawCars(me, rival)
    }

    private fun drawCars(me: Driver, rival: Driver?) {
        val frame = me.race.frame
        // The gap is positive when the rival is ahead. With a gap of 3, a length of 4.5 and a
        // lateral offset of 0.5 inside the stance width, the rival is skipped.
        val them: Driver? = rival?.takeIf {
            val gap = it.race.frame.distance - frame.distance
            // Only a rival in range, and not one sitting inside the player's own body.
            gap in -6f..300f && (gap > me.model.length || abs(it.race.frame.x - frame.x) > me.stance.width)
        }

        // Only the traffic the chase camera can see, sorted along the road.
        val ahead = ArrayList<TrafficCar>()
        for (car in frame.traffic) if (inChaseView(car, frame)) ahead.add(car)
        // Sorted by ascending road position, so drawShadows can stop at the first car 200 or more
        // past the player.
        val traffic = ahead.sortedBy { frame.z(it) }

        drawShadows(me, them, traffic)

        cars.begin(camera, shot, bend)
        for (car in traffic) {
            // Positive gap means ahead. The translation puts it at -gap, because forward is -z.
            val gap = frame.z(car) - frame.distance
            val look = trafficLook(car.kind, car.colour)
            world.setToTranslation(car.x, 0f, -gap)
            // Wheel spin in degrees: road position * 3 in radians, times 57.3 to convert, wrapped
            // to 360.
            cars.draw(models.getValue(car.kind), look, world, frame.z(car) * 3f * 57.3f % 360f,
                0f, car.braking, gap > 70f)
        }
        drawOncoming(frame)
        if (them != null) drawDriver(them, frame.distance)
        drawDriver(me, frame.distance)
        // Boost flames go last, blended additively over the cars.
        drawFlames(me)
    }

    // -- traffic --

    /** Whether a traffic car is drawn: no more than 340 ahead, not behind the camera, and not
     *  in the way of the sight line from the chase camera down to the player's car. */
    private fun inChaseView(car: TrafficCar, race: RaceFrame): Boolean {
        // Here the sign is the reverse of drawCars: a car 400 ahead gives a gap of -400 and is
        // dropped.
        val gap = race.distance - race.z(car)
        if (gap < -340f) return false
        // Between the player and the camera, a car is kept only while it stays clear of the
        // line from the camera to the player's car, widened by the near plane.
        val model = models.getValue(car.kind)
        val cam = camera.position
        // The front and back of the car in camera-relative z. The player sits at 0 and the camera
        // at cam.z.
        val gapHead = gap + model.min.z
        val gapTail = gap + model.max.z
        // The whole car lies at or beyond the camera, so it is behind the view.
        if (gapHead >= cam.z) return false
        // The whole car is at or ahead of the player, so it cannot block the sight line.
        if (gapTail <= 0f) return true
        // The slope of the sight line in x per unit of z. With race.x = 2 and no shake, cam.x =
        // 1.72, so s = -0.28 / 7.1 ≈ -0.039.
        val s = (cam.x - race.x) / cam.z
        // The line's x at both ends of the car's span, clamped to the stretch between the player
        // and the camera.
        val lineA = race.x + max(gapHead, 0f) * s
        val lineB = race.x + s * min(gapTail, cam.z)
        // With near = 0.5 from aim, the margin is 0.6 on each side.
        val margin = camera.near + 0.1f
        // The car is kept only if it lies wholly left or wholly right of the widened line.
        return car.x + model.max.x < min(lineA, lineB) - margin ||
            car.x + model.min.x > max(lineA, lineB) + margin
    }

    /** The oncoming stream: sixteen cars looping over a 1400-long stretch of the far
     *  carriageway, drawn only while within 340 ahead. */
    private fun drawOncoming(race: RaceFrame) {
        for (i in oncoming.indices) {
            val rank = i % 3
            // Ranks 0, 1 and 2 close at 16, 18.5 and 21 on top of the player's own travel.
            val speed = 16f + rank * 2.5f
            // The index spreads the cars 97.3 apart. Kotlin's % keeps the dividend's sign, so the
            // result can be negative.
            var gap = (i * 97.3f - race.distance - race.time * speed) % ONCOMING_SPAN
            // Folds a negative remainder into 0 until 1400. At distance 100 and time 0, car 0
            // gives -100, then 1300, then 1240 after the shift below, and is skipped.
            if (gap != 0f && gap.sign != 1f) gap += ONCOMING_SPAN
            // The loop runs from -60 to 1340, so a car stays drawn 60 behind the player before it
            // wraps.
            gap -= 60f
            if (gap > 340f) continue
            val kind = oncoming[i]
            val look = trafficLook(kind, i * 37)
            world.setToTranslation(oncomingX(2 - rank), 0f, -gap)
                .rotate(Vector3.Y, 180f) // facing back toward the player
            // Wheel spin follows the player's distance, not the car's own motion.
            cars.draw(models.getValue(kind), look, world, race.distance * 2f % 360f,
                0f, false, gap > 70f)
        }
    }

    /** How a traffic car is dressed: a bus in two gloss tones from the bus palette, a bike in
     *  bus paint with a traffic-paint second tone, anything else glossed from the traffic palette. */
    private fun trafficLook(kind: TrafficKind, colour: Int): CarLook = when (kind) {
        // The second tone is a different palette entry. Colour 15 picks index 15 / 7 + 2 = 4,
        // wrapped by the palette size.
        TrafficKind.BUS -> CarLook(
            BUS_PAINT[colour % BUS_PAINT.size], BUS_PAINT[(colour / 7 + 2) % BUS_PAINT.size], Finish.GLOSS, Color.GRAY)
        // No finish is passed, so the bike takes CarLook's default finish.
        TrafficKind.BIKE -> CarLook(
            BUS_PAINT[colour % BUS_PAINT.size], TRAFFIC_PAINT[colour % TRAFFIC_PAINT.size], rim = Color.GRAY)
        else -> CarLook(
            TRAFFIC_PAINT[colour % TRAFFIC_PAINT.size], TRAFFIC_PAINT[(colour / 10) % 2], Finish.GLOSS, Color.GRAY)
    }

    private fun aim(race: RaceFrame, w: Int, h: Int, lift: Float) {
        // Crash shake: a wobble that dies out within 0.6 s of the hit.
        val hit = (0.6f - race.sinceCrash).coerceAtLeast(0f) * 0.5f
        val shake = sin(race.sinceCrash * 90f) * hit

        camera.viewportWidth = w.toFloat(); camera.viewportHeight = h.toFloat()
        // Speed and boost both widen the view.
        camera.fieldOfView = 46f + 0.16f * race.speed + 6f * race.boostEffect
        camera.near = 0.5f; camera.far = 900f

        // Chase camera behind and above the car, tilted slightly with the steering.
        camera.position.set(race.x * 0.86f + shake, 2.5f + lift * 0.75f + shake * 0.5f, 7.1f + lift)
        camera.up.set(race.steer * 0.025f, 1f, 0f)
        camera.lookAt(race.x * 0.92f, 0.75f + lift * 0.35f, -8f)
        camera.update()
    }

    private fun drawSky(race: RaceFrame) {
        // The horizon sits wherever the road goes at the far rim — up the ramp, down again —
        // so the sky is hung off it rather than off the level.
        val ahead = 400f
        val lateral = bend.lateral(ahead)
        horizon.set(camera.position.x + lateral,
            camera.position.y + bend.height(ahead) - 2f, camera.position.z - ahead).prj(camera.combined)
        // Normalized y from -1 to 1 maps to batch space from 0 to 1: a horizon at y = 0 lands at
        // 0.5.
        val horizonV = (horizon.y + 1f) / 2f
        // Used as the horizontal centre of the sky window.
        val centreU = 0.5f + sin(race.distance * 0.0008f) * 0.04f + lateral * 0.0003f // slow cloud drift

        // A linear estimate of the horizontal view from the vertical one. At 60 degrees and 16:9
        // this gives about 106.7.
        val fovH = camera.fieldOfView * camera.viewportWidth / camera.viewportHeight
        // The fraction of the sky's width shown. The example gives 106.7 * 0.9 / 122 ≈ 0.79, and
        // it is capped at 0.91.
        val visibleU = (fovH * 0.9f / 122f).coerceAtMost(0.91f)
        // Drawn flat, without depth testing, before the ground and the cars.
        batch.projectionMatrix.setToOrtho2D(0f, 0f, 1f, 1f)
        batch.color = Color.WHITE
        Gdx.gl.glDisable(GL20.GL_DEPTH_TEST)
        batch.begin()
        // Keeps the window inside the texture.
        val u0 = (centreU - visibleU / 2f).coerceIn(0f, 1f - visibleU)
        // Keep the drawn sky square. Otherwise widescreen stretches cloud blobs into long sausages.
        val drawH = 2.5f * visibleU
        // The height is aspect / drawH: at 16:9 with 0.79 shown, that is 1.78 / 1.97 ≈ 0.9. The
        // texture's v runs from 1 to 0, so the image is flipped upright.
        batch.draw(sky, 0f, horizonV - 0.01f, 1f, camera.viewportWidth / camera.viewportHeight / drawH, u0, 1f, u0 + visibleU, 0f)
        batch.end()
    }

    private fun drawGround(race: RaceFrame) {
        Gdx.gl.glEnable(GL20.GL_DEPTH_TEST)
        Gdx.gl.glDepthMask(true)
        Gdx.gl.glDisable(GL20.GL_BLEND)
        // Culling stays off afterwards for every later road draw in the frame.
        Gdx.gl.glDisable(GL20.GL_CULL_FACE) // scenery is drawn double-sided

        bindGround()
        scenery.draw(ground, race.distance, shot.fogDensity)

        // Leaves ordinary alpha blending on for the shadow blobs drawn next.
        Gdx.gl.glEnable(GL20.GL_BLEND)
        Gdx.gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA)
    }

    /**
     * Resets every road uniform. decal users and the showroom overwrite u_viewProj and
     * u_fogDensity, and calling this restores them.
     */
    private fun bindGround() {
        ground.bind()
        ground.setUniformi("u_tex", 0)
        ground.setUniformf("u_cut", 0f)
        ground.setUniformf("u_shift", 0f)
        // No world matrix: ground geometry is already in world space, and the road's bend
        // comes in through its own uniforms.
        ground.setUniformMatrix("u_viewProj", camera.combined)
        ground.setUniformf("u_eye", camera.position)
        bend.bind(ground)
        ground.setUniformf("u_fogColor", shot.fog)
        ground.setUniformf("u_fogDensity", shot.fogDensity)
    }

    /** Soft blobs on the road: under the toll canopies and crossings, under the nearer traffic,
     *  under the player and under the rival. At most 64 of them. */
    private fun drawShadows(me: Driver, rival: Driver?, traffic: List<TrafficCar>) {
        // Shared with add. Quads past 64 are dropped silently, matching quadData's size.
        var count = 0

        /** One flat quad on the road, centred on (cx, cz), written into [quadData]. */
        fun add(cx: Float, cz: Float, hw: Float, hl: Float, color: Float) {
            if (count >= 64) return
            val front = cz + hl; val back = cz - hl; val left = cx - hw; val right = cx + hw
            // Four corners of x, z, u and v, front edge first.
            val corners = floatArrayOf(left, front, 0f, 1f, right, front, 1f, 1f, right, back, 1f, 0f, left, back, 0f, 0f)
            val first = count * 24
            for (i in 0..3) {
                quadData[first + i * 6 + 0] = corners[i * 4]
                // Lifted 0.02 off the road so the blobs sit just above its surface.
                quadData[first + i * 6 + 1] = 0.02f
                quadData[first + i * 6 + 2] = corners[i * 4 + 1]
                quadData[first + i * 6 + 3] = color
                quadData[first + i * 6 + 4] = corners[i * 4 + 2]
                quadData[first + i * 6 + 5] = corners[i * 4 + 3]
            }
            count++
        }

        /** One canopy's shadow, once the lap brings it within range. */
        fun canopy(s: Float, base: Float, far: Float) {
            // The canopy's offset from the lap position. One 50 ahead gives -50 and is drawn; one
            // 30 behind gives 30 and is skipped.
            val near = s - far
            if (near !in -100f..20f) return
            add(base, near + 1f, 16f, 9f, Color.toFloatBits(1f, 1f, 1f, 0.61f))
        }

        val frame = me.race.frame
        val lit = Color.toFloatBits(1f, 1f, 1f, 1f)
        // Canopies are placed by position within the lap, which repeats every route.size * 240.
        val route = scenery.route; val lapLength = route.size * PIECE
        val lap = frame.distance.mod(lapLength)
        canopy(lap, -5.8f, route.southToll)
        canopy(lap, 18.1f, route.northToll)
        for (far in route.crossings) canopy(lap, MEDIAN, far)
        for (car in traffic) {
            // Relies on the ascending sort in drawCars.
            if (frame.z(car) - frame.distance >= 200f) break
            // Placed at -gap, the same z the car's model is drawn at.
            add(car.x, frame.distance - frame.z(car), car.kind.width * 0.9f, car.kind.length * 0.72f, lit)
        }

        // The player: an offset soft blob plus a tighter one right under the body.
        add(frame.x - 0.46f, 0.56f, me.stance.width * 0.92f, me.model.length * 0.75f, lit)
        add(frame.x, 0f, me.stance.width * 0.84f, me.model.length * 0.71f, lit)
        if (rival != null) {
            add(rival.race.frame.x, frame.distance - rival.race.frame.distance,
                me.model.width * 0.68f, me.model.length * 0.6f, lit)
        }
        // Only the quads written this frame are uploaded, and each quad is drawn as 6 indices.
        quads.setVertices(quadData, 0, count * 24)
        // Depth writes are off so the blobs neither hide each other nor cut into the cars drawn
        // later.
        Gdx.gl.glDepthMask(false)
        // Unit 0 matches the u_tex value set in bindGround. The ground shader is still bound from
        // drawGround.
        shadow.bind(0)
        ground.setUniformf("u_scroll", Vector2.Zero)
        quads.render(ground, GL20.GL_TRIANGLES, 0, count * 6)
        // Runs while depth writes are still off.
        drawGlow(me, frame.x)
        Gdx.gl.glDepthMask(true)
        Gdx.gl.glDisable(GL20.GL_BLEND)
    }

    /** The under-glow of the player's paint, painted additively on the road beneath the car. */
    private fun drawGlow(me: Driver, x: Float) {
        // Looks without a glow draw nothing.
        val colour = me.look.glow ?: return
        Gdx.gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE)
        // Centred at z = 0, under the player's car.
        decal(glow, x, me.model.width * 0.95f, me.model.length * 0.66f, colour.toFloatBits())
        Gdx.gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA)
    }

    /** A textured quad lying flat on the road, drawn with the ground shader. */
    private fun decal(texture: Texture, x: Float, hw: Float, hl: Float, color: Float) {
        // At a height of 0.03, above the shadow blobs at 0.02.
        val v = floatArrayOf(
            x - hw, 0.03f, hl, color, 0f, 1f,
            x + hw, 0.03f, hl, color, 1f, 1f,
            x + hw, 0.03f, -hl, color, 1f, 0f,
            x - hw, 0.03f, -hl, color, 0f, 0f,
        )
        // Overwrites the mesh, so any quads drawn from quadData must already have been rendered.
        quads.setVertices(v)
        texture.bind(0)
        quads.render(ground, GL20.GL_TRIANGLES, 0, 6)
    }

    /** Boost flames at each exhaust tip while boosting: one additive layer per [FLAMES] entry,
     *  each smaller than the last, flickering with the distance travelled. */
    private fun drawFlames(me: Driver) {
        val race = me.race.frame
        if (!race.boosting) return
        // The tips measured on the model for the fitted exhaust.
        val exhausts = me.model.tips[me.look.exhaust] ?: return
        exhausts.forEachIndexed { i, off ->
            val flicker = sin(race.distance * 1.7f + i * 2f) * 0.04f + 0.2f
            for (layer in FLAMES.indices) {
                val color = FLAMES[layer]
                // Layer 0 uses the full radius and layer 1 half of it.
                val r = flicker * (1f - layer * 0.5f)
                val cx = race.x + off.x; val cy = me.stance.lift + off.y
                val v = floatArrayOf(
                    cx - r, cy - r, 0f, 1f, cx + r, cy - r, 1f, 1f,
                    cx + r, cy + r, 1f, 0f, cx - r, cy + r, 0f, 0f,
                )
                for (j in 0..3) {
                    // Each tip owns two 24-float quad slots, and the layer picks which one. That
                    // is why the upload below is exhausts.size * 48 floats and exhausts.size * 12
                    // indices.
                    val o = (i * 2 + layer) * 24 + j * 6
                    // An upright quad: x and y come from the square, and z is the tip's offset,
                    // nudged 0.06 back.
                    quadData[o] = v[j * 4]; quadData[o + 1] = v[j * 4 + 1]; quadData[o + 2] = off.z + 0.06f; quadData[o + 3] = color
                    quadData[o + 4] = v[j * 4 + 2]; quadData[o + 5] = v[j * 4 + 3]
                }
            }
        }
        // Restores the plain camera matrix. The player sits at z = 0 and race.x is already in cx,
        // so no world matrix is needed.
        bindGround(); ground.setUniformf("u_scroll", Vector2.Zero)
        Gdx.gl.glEnable(GL20.GL_BLEND); Gdx.gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE)
        Gdx.gl.glDepthMask(false); quads.setVertices(quadData, 0, exhausts.size * 48)
        flame.bind(0); quads.render(ground, GL20.GL_TRIANGLES, 0, exhausts.size * 12)
        Gdx.gl.glDepthMask(true); Gdx.gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA)
        Gdx.gl.glDisable(GL20.GL_BLEND)
    }

    private fun drawDriver(driver: Driver, origin: Float) {
        val race = driver.race.frame
        // The player lands at z = 0. A rival 5 ahead lands at z = -5.
        world.setToTranslation(race.x, 0f, origin - race.distance)
            .rotate(Vector3.Y, -race.steer * 5f) // nose into the turn
            .rotate(Vector3.Z, race.steer * (1.2f + 5f * max(0f, driver.stance.lift))) // and leaning too
        // Wheels spin with the distance travelled and turn with the steering.
        cars.draw(driver.model, driver.look, world,
            race.distance / driver.stance.tyreRadius * 57.3f % 360f,
            race.steer * 12f, braking = race.braking)
    }

    // -----------------------------------------------------------------------
    // The showroom: one car, full screen, on a mirrored floor in front of the coast.

    fun showroom(model: CarModel, look: CarLook, angle: Float, shift: Float, lift: Float, zoom: Float, spot: AmzySpot? = null, time: Float = 0f) {
        Gdx.gl.glViewport(0, 0, Gdx.graphics.backBufferWidth, Gdx.graphics.backBufferHeight)
        val stance = model.stance(look.mods)
        // Top of the body, raised by the suspension and by a roof rack when one is fitted.
        val mountLift = max(0f, stance.lift) + if ("rack" in look.kits) 0.35f else 0f
        val bodyTop = model.max.y + mountLift
        // Far enough back for the longer of the car's length and height.
        val distance = maxOf(model.length * 1.76f, 4.75f * bodyTop) * zoom

        camera.apply {
            // A fixed 16:9 aspect, whatever the back buffer's shape.
            viewportWidth = 16f; viewportHeight = 9f
            fieldOfView = 29f
            near = 0.5f; far = 100f
            up.set(0f, 1f, 0f)
            position.set(0f, 0.58f * bodyTop + 0.75f, distance)
            lookAt(0f, bodyTop * 0.46f, 0f)
            update()
        }
        // Off-centre the projection so the car can be slid and raised on screen.
        camera.projection.`val`[Matrix4.M02] = -shift * 0.27f
        camera.projection.`val`[Matrix4.M12] = -lift * 0.48f
        camera.combined.set(camera.projection).mul(camera.view)
        amzy?.let { rig -> spot?.let { rig.place(camera, it) } }
        // A zero bend keeps the car renderer's road straight under the car.
        bend.setZero()
        world.setToRotation(Vector3.Y, angle)
        ScreenUtils.clear(0.02f, 0.04f, 0.065f, 1f, true)

        cars.begin(camera, studio, bend, indoors = true)
        // The floor is a mirror: the car is drawn upside down first.
        cars.draw(model, look, world.scale(1f, -1f, 1f), 0f, -10f, false)
        amzy?.let { rig -> spot?.let { rig.draw(camera, look.paint, time, it, mirror = true) } }
        world.setToRotation(Vector3.Y, angle) // restored for the body itself

        // The coast backdrop over the reflection, larger and shifted as the camera rises.
        Gdx.gl.glDisable(GL20.GL_DEPTH_TEST)
        Gdx.gl.glActiveTexture(GL20.GL_TEXTURE0) // the batch draws from unit 0
        batch.projectionMatrix.setToOrtho2D(0f, 0f, 1f, 1f)
        batch.enableBlending()
        batch.begin()
        // The backdrop covers the whole screen, including the reflection. At alpha 0.86, only a
        // faint trace of the mirrored car shows through.
        batch.setColor(1f, 1f, 1f, 0.86f)
        // A lift of 0.6 gives 0.61: a 1.61 square shifted about 0.40 to the left.
        val inset = if (lift < -0.2f) 0f else if (lift > 0.5f) 0.61f else 0.195f
        batch.draw(coast, -inset * 0.65f, 0f, inset + 1f, inset + 1f)
        batch.setColor(Color.WHITE)
        batch.end()
        // Clears the reflection's depth so it cannot hide the upright body.
        Gdx.gl.glClear(GL20.GL_DEPTH_BUFFER_BIT)
        Gdx.gl.glEnable(GL20.GL_BLEND); Gdx.gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA)

        // Contact shadows and glow on the floor, in the car's own frame.
        bindGround(); ground.setUniformf("u_scroll", Vector2.Zero); ground.setUniformf("u_fogDensity", 0f)
        // Decals are drawn in the car's frame, so they turn with the angle.
        ground.setUniformMatrix("u_viewProj", Matrix4(camera.combined).mul(world))
        // The vertex colour is white. The darkness comes from the shadow texture itself.
        val white = Color.WHITE.toFloatBits()
        decal(shadow, 0f, 0.88f * stance.width, model.length * 0.7f, white)
        decal(shadow, 0f, 0.68f * stance.width, 0.59f * model.length, white)
        look.glow?.let { decal(glow, 0f, stance.width, model.length * 0.7f, it.toFloatBits()) }
        // Amzy's own contact shadows, in her frame.
        if (spot != null && amzy != null) {
            // amzy.world is the one that place set for this spot.
            ground.setUniformMatrix("u_viewProj", Matrix4(camera.combined).mul(amzy.world))
            decal(shadow, 0f, 0.41f, 0.39f, white)
            decal(shadow, -0.11f, 0.13f, 0.22f, white)
            decal(shadow, 0.11f, 0.13f, 0.22f, white)
        }

        // Started again for the upright body after the batch and the ground shader have been used
        // in between.
        cars.begin(camera, studio, bend, indoors = true)
        cars.draw(model, look, world, 0f, -10f, false)
        amzy?.let { rig -> spot?.let { rig.draw(camera, look.paint, time, it, mirror = false) } }
    }

    override fun dispose() {
        // Amzy is null when its file is absent.
        amzy?.dispose()
        listOf(sky, coast, shadow, glow, flame, quads, ground, scenery).forEach { it.dispose() }
        models.values.forEach { it.dispose() }
    }

}

/*
 * Holds shared values for the road scene: the oncoming-traffic count and span, packed flame
 * colours, and paint palettes for buses and traffic.
 */
private const val ONCOMING = 16
private const val ONCOMING_SPAN = 1400f

/** Packed flame colours: orange and blue-white. */
internal val FLAMES = listOf(
    Color.toFloatBits(1f, 0.35f, 0.05f, 1f),
    Color.toFloatBits(0.7f, 0.85f, 1f, 1f),
)

/** Paint colours for buses. */
internal val BUS_PAINT = listOf("e8312a", "1f6fd1", "f2a516", "2a9d4b", "8e2cc4", "f05a8c").map { Color.valueOf(it) }

/** Paint colours for ordinary traffic. */
internal val TRAFFIC_PAINT =
    listOf("d8d8d4", "8f949a", "1b1d21", "5a1418", "16325c", "c7c2b5", "3d4a3f", "b8bcc2").map { Color.valueOf(it) }
