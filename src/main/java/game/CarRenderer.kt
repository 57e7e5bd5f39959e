/*
 * Renders car models with two shader programs that share the lighting, fog and road-bend uniforms,
 * which are set once in begin. draw then places the body, wheel wells, kits, chassis and wheels,
 * and sends each part through drawPart. begin must run before draw because it binds the reflection
 * cubemap to unit 0 and leaves plain both bound and tracked in shader. Three scratch matrices are
 * reused on every call, and drawWheel overwrites wheelWorld and rimWorld.
 */
package game

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.graphics.Camera
import com.badlogic.gdx.graphics.Cubemap
import com.badlogic.gdx.graphics.GL20
import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.graphics.glutils.ShaderProgram
import com.badlogic.gdx.math.Matrix4
import com.badlogic.gdx.math.Vector3
import com.badlogic.gdx.utils.Disposable

/**
 * Draws cars: a road cubemap or a studio cubemap for reflections, one shader for plain
 * parts and one for skinned parts, and a surface per slot taken from the car's look.
 */
class CarRenderer : Disposable {

    private val plain = carShader(skinned = false)
    private val skinned = carShader(skinned = true)
    /**
     * Tracks the program last bound, so drawPart can skip a bind. It must match the program
     * actually bound in GL, which begin ensures by binding plain last.
     */
    private var shader = plain

    private val road = cubemap("cube")
    private val studio = cubemap("studio")

    /**
     * Rim parts keyed by name and matched against look.mods.wheel. The "brake" key holds brake
     * parts that every fitted rim shares. These meshes are owned here and are freed in dispose.
     */
    private val rims: Map<String, List<CarPart>> =
        CarModel.read(Gdx.files.internal("cars/rims.car")).parts

    fun begin(camera: Camera, air: Atmosphere, bend: RoadBend, indoors: Boolean = false) {
        Gdx.gl.glEnable(GL20.GL_DEPTH_TEST)
        Gdx.gl.glDisable(GL20.GL_BLEND)
        Gdx.gl.glDisable(GL20.GL_CULL_FACE)
        (if (indoors) studio else road).bind(0)
        skinned.bind()
        // Only the skinned program samples unit 1, where draw binds model.skin.
        skinned.setUniformi("u_tex", 1)
        // Skinned is prepared first, so plain is the program left bound, as the next line records.
        for (program in listOf(skinned, plain))
            prepare(program, camera, air, bend)
        shader = plain
    }

    private fun prepare(program: ShaderProgram, camera: Camera, air: Atmosphere, bend: RoadBend) {
        program.bind()
        program.setUniformi("u_env", 0)
        program.setUniformMatrix("u_viewProj", camera.combined)
        program.setUniformf("u_eye", camera.position)
        bend.bind(program)
        program.setUniformf("u_sunDir", air.sunDir)
        program.setUniformf("u_sunColor", air.sun)
        program.setUniformf("u_skyLight", air.sky)
        program.setUniformf("u_groundLight", air.ground)
        program.setUniformf("u_fogColor", air.fog)
        program.setUniformf("u_fogDensity", air.fogDensity)
    }

    /**
     * @param far leaves out the model's rim.
     */
    fun draw(
        model: CarModel, look: CarLook, world: Matrix4,
        spin: Float, steer: Float, braking: Boolean, far: Boolean = false,
    ) {
        // The skin texture goes to unit 1, then unit 0 is made active again.
        model.skin?.let { it.bind(1); Gdx.gl.glActiveTexture(GL20.GL_TEXTURE0) }
        val stance = model.stance(look.mods)
        // For example, a lift of 0.05 raises the body, wells and kits by 0.05, while the chassis
        // and wheels stay on the unlifted world matrix.
        bodyWorld.set(world).translate(0f, stance.lift, 0f)
        for (part in model.body) drawPart(part, look, bodyWorld, braking)
        // Wheel wells follow the lifted body.
        for (part in stance.wells) drawPart(part, look, bodyWorld, braking)
        // Kit parts follow the lifted body too.
        for (slot in look.kits) model.kits[slot]?.forEach { drawPart(it, look, bodyWorld, braking) }
        // Chassis parts are drawn without the lift.
        for (part in stance.chassis) drawPart(part, look, world, braking)
        // Hubs 0 and 1 also turn by the steer angle. Hubs with x > 0 are turned 180° about Y and
        // keep the spin sign, while the others get it negated, so all wheels roll the same way
        // once mirrored.
        for ((i, hub) in stance.hubs.withIndex()) {
            val right = hub.x > 0f
            wheelWorld.set(world).translate(hub)
            if (i < 2) wheelWorld.rotate(Vector3.Y, -steer)
            if (right) wheelWorld.rotate(Vector3.Y, 180f)
            wheelWorld.rotate(Vector3.Z, -stance.camber)
            drawWheel(model, stance, look, if (right) spin else -spin, braking, far)
        }
    }

    /** One wheel, built in [wheelWorld], which it changes. Uses a fitted rim when the
     *  mods name one, otherwise the model's own wheel parts. */
    private fun drawWheel(model: CarModel, stance: Stance, look: CarLook, spin: Float, braking: Boolean, far: Boolean) {
        val fitted = rims[look.mods.wheel]
        if (fitted == null) {
            // No fitted rim: the model's calipers, which do not spin.
            for (part in model.wheel) if (part.slot == "caliper") drawPart(part, look, wheelWorld, braking)
        } else {
            // Brake parts are scaled like the fitted rim but drawn before the spin rotation, so
            // they stay still.
            rimWorld.set(wheelWorld).scale(stance.tyreWidth * 0.92f, stance.rimRadius, stance.rimRadius)
            // Shared brake parts, scaled with the fitted rim.
            rims["brake"]?.forEach { drawPart(it, look, rimWorld, braking) }
        }
        // Spin is applied only after the non-rotating parts, so only the tyre and rim turn.
        wheelWorld.rotate(Vector3.X, spin)
        for (part in stance.tyre) drawPart(part, look, wheelWorld, braking)
        // Rim: the fitted one, or the model's own wheel parts.
        if (fitted != null) {
            rimWorld.set(wheelWorld).scale(stance.tyreWidth * 0.92f, stance.rimRadius, stance.rimRadius)
            for (part in fitted) drawPart(part, look, rimWorld, braking)
        } else {
            // For example, a stance rimRadius of 0.4 on a model rimRadius of 0.5 gives fit 0.8 on
            // Y and Z. Width scales by the tyre width ratio.
            val fit = stance.rimRadius / model.rimRadius
            rimWorld.set(wheelWorld).scale(stance.tyreWidth / model.tyreWidth, fit, fit)
            for (part in model.wheel) {
                // The stance's own tyre replaces the model's tyre.
                if (part.slot == "tyre" && stance.ownTyre) continue
                if (part.slot == "rim" && far) continue
                // Calipers were drawn above.
                if (part.slot == "caliper") continue
                // The model's parts are scaled to the stance only when the stance supplies its own
                // tyre. Otherwise they use the unscaled wheel matrix.
                drawPart(part, look, if (stance.ownTyre) rimWorld else wheelWorld, braking)
            }
        }
    }

    private val wheelWorld = Matrix4()
    private val bodyWorld = Matrix4()
    private val rimWorld = Matrix4()

    /**
     * Picks a program by slot, binds it only if it changed, and sets the world matrix. Color and
     * surface come from look.surface, which also takes braking into account.
     */
    private fun drawPart(part: CarPart, look: CarLook, at: Matrix4, braking: Boolean) {
        val program = if (part.slot == "skin") skinned else plain
        if (program !== shader) program.bind()
        shader = program
        program.setUniformMatrix("u_world", at)
        val c = look.surface(part.slot, braking)
        shader.setLinearColor("u_base", c.color)
        shader.setUniformf("u_surface", c.metal, c.reflect, c.gloss, c.glow)
        // Only paint and skin carry the stripe.
        if (part.slot == "paint" || part.slot == "skin") {
            val p = look.stripeSpan()
            shader.setUniformf("u_stripe", p.first, p.second)
            shader.setLinearColor("u_accent", look.accent)
        } else shader.setUniformf("u_stripe", 9f, 0f)
        part.mesh.render(shader, GL20.GL_TRIANGLES)
    }

    /**
     * Only the rim meshes loaded here are freed. Meshes of models passed to draw are not.
     */
    override fun dispose() {
        rims.values.flatten().forEach { it.mesh.dispose() }
        plain.dispose(); skinned.dispose(); road.dispose(); studio.dispose()
    }
}

/*
 * Loads the six faces from internal env files without mipmaps. It then binds the result to the
 * active unit, generates a mip chain in GL and sets trilinear minification.
 */
// Faces are read from env/<name>0.png to env/<name>5.png.
internal fun cubemap(name: String): Cubemap {
    val faces = List(6) { Gdx.files.internal("env/$name$it.png") }
    return Cubemap(
        faces[0], faces[1],
        faces[2], faces[3],
        faces[4], faces[5],
        false,
    ).apply {
        bind()
        Gdx.gl.glGenerateMipmap(GL20.GL_TEXTURE_CUBE_MAP)
        unsafeSetFilter(Texture.TextureFilter.MipMapLinearLinear, Texture.TextureFilter.Linear, true)
    }
}
