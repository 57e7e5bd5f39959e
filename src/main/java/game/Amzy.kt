/*
 * Loads the Amzy glb model once, uploads all its vertices and indices into one mesh, and records
 * each named part as a range of the index buffer. place() must run first: it computes the world
 * matrix that stands the model on the ground under a screen point. draw() then renders the parts
 * one by one, each with a matrix built from world plus time-driven joint rotations. All parts
 * share one shader, and its u_blink uniform is nonzero only while the eyes are drawn.
 */
package game

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.graphics.Camera
import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.GL20
import com.badlogic.gdx.graphics.Mesh
import com.badlogic.gdx.graphics.VertexAttribute
import com.badlogic.gdx.graphics.VertexAttributes
import com.badlogic.gdx.graphics.glutils.ShaderProgram
import com.badlogic.gdx.math.Matrix4
import com.badlogic.gdx.math.Vector3
import com.badlogic.gdx.utils.Disposable
import com.badlogic.gdx.utils.JsonReader
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.abs
import kotlin.math.sin

/**
 * Amzy, the guide character: a glb mesh split into named parts, each drawn with
 * its own rigid transform. Blinks are painted over the eyes by the fragment shader.
 */
class Amzy : Disposable {
    /**
     * Range of one named part within the index buffer, counted in indices rather than bytes.
     */
    private class Section(val start: Int, val count: Int)

    /**
     * Fails at construction, with the compiler log, if either shader source does not compile.
     */
    private val shader = ShaderProgram(VERTEX, FRAGMENT).apply {
        check(isCompiled) { log }
    }

    /**
     * Written by place() and read by draw(), so a draw before any place uses the identity matrix.
     */
    val world = Matrix4()
    /**
     * Scratch matrix: place() uses it for the inverted camera matrix, and draw() overwrites it
     * with the per-frame body transform.
     */
    private val transform = Matrix4()
    private val joint = Matrix4()
    private val foot = Vector3()
    private val sections: Map<String, Section>
    private val mesh: Mesh

    init {
        //  glb container: header, JSON chunk, then the BIN chunk with vertices and indices.
        val scene = ByteBuffer.wrap(Gdx.files.internal("Amzy.glb").readBytes()).order(ByteOrder.LITTLE_ENDIAN)
        // Reads the three header words in order: a magic constant, version 2, and a total length
        // that must equal the file size.
        check(scene.int == 0x46546C67 && scene.int == 2 && scene.int == scene.capacity())
        // The first chunk's length sets the size of the JSON text buffer.
        val jsonChunk = ByteArray(scene.int)
        check(scene.int == 0x4E4F534A)
        scene.get(jsonChunk)
        val json = JsonReader().parse(jsonChunk.toString(Charsets.UTF_8))
        val views = json.get("bufferViews")

        val layout = listOf(VertexAttribute.Position(), VertexAttribute.Normal(), VertexAttribute(VertexAttributes.Usage.ColorUnpacked, 3, "a_color"), VertexAttribute(VertexAttributes.Usage.Generic, 1, "a_jacket"))
        // Ten floats per vertex (position, normal, colour, jacket weight), so the vertex view's
        // byteStride must be 40 bytes.
        val stride = layout.sumOf { it.numComponents }
        check(views[0].getInt("byteStride") == stride * 4)
        // Byte lengths become element counts: four bytes per float, two per index.
        val vertices = FloatArray(views[0].getInt("byteLength") / 4)
        val triangles = ShortArray(views[1].getInt("byteLength") / 2)
        val binLength = scene.int
        // remaining() is read after the chunk type word, so the BIN length must cover exactly the
        // rest of the file.
        check(scene.int == 0x004E4942 && binLength == scene.remaining())
        // The float view starts at the current position and keeps little-endian order, but it does
        // not advance scene, so vertices are read from the start of the BIN data.
        scene.asFloatBuffer().get(vertices)
        // Because the position still sits at the BIN start, adding the index view's byteOffset
        // lands on the first index.
        scene.position(scene.position() + views[1].getInt("byteOffset"))
        scene.asShortBuffer().get(triangles)

        // Each named mesh maps to the index accessor of its first primitive. byteOffset / 2 turns
        // bytes into an index position, and a repeated name keeps the last entry.
        sections = json.get("meshes").associate { node ->
            val accessor = json.get("accessors").get(node.get("primitives").get(0).getInt("indices"))
            // The accessor's component type must be the one that matches the 16-bit triangles
            // array.
            check(accessor.getInt("componentType") == GL20.GL_UNSIGNED_SHORT)
            node.getString("name") to Section(accessor.getInt("byteOffset") / 2, accessor.getInt("count"))
        }

        mesh = Mesh(true, vertices.size / stride, triangles.size, *layout.toTypedArray())
        mesh.setVertices(vertices)
        mesh.setIndices(triangles)
    }

    //  Stands Amzy on the ground plane below a fixed screen point for the spot,
    //  scaled so it appears at the spot's height on screen.
    fun place(camera: Camera, spot: AmzySpot) {
        val position = camera.position
        // The fixed NDC x and spot.y, mapped from 0..720 to -1..1 (HOME's 131 gives about -0.636),
        // are unprojected at depth 0 and turned into a ray from the camera.
        foot.set(0.80937505f, spot.y / UI_H * 2f - 1f, 0f).prj(transform.set(camera.combined).inv()).sub(position)
        // Stretching the ray until its y equals -position.y lands it on the y = 0 ground plane.
        foot.scl(-position.y / foot.y)
        // Scale grows with depth along the view direction and shrinks with the projection's
        // vertical scale M11, so the on-screen size follows spot.height wherever the foot lands.
        val scale = spot.height * foot.dot(camera.direction) / (camera.projection.`val`[Matrix4.M11] * 439.2f)
        // Turns the camera-relative offset back into a world point.
        foot.add(position)
        //  Fixed yaw.
        world.setToTranslation(foot).rotate(Vector3.Y, -16f).scale(scale, scale, scale)
    }

    //  Rigid per-part animation driven by the screen's timer; blinks come from
    //  the u_blink uniform.
    fun draw(camera: Camera, paint: Color, time: Float, spot: AmzySpot, mirror: Boolean) {
        shader.bind()
        shader.setUniformMatrix("u_camera", camera.combined)
        shader.setUniformf("u_eye", camera.position)
        shader.setLinearColor("u_paint", paint)
        // The flip multiplies on the left of world, so mirror reflects the posed model across the
        // world y = 0 plane.
        transform.setToScaling(1f, if (mirror) -1f else 1f, 1f).mul(world)

        val breath = sin(2.6f * time)
        // Multiplied on the right, so the 0.4% breathing stretch acts along the model's own
        // vertical axis.
        transform.scale(1f, 1f + 0.004f * breath, 1f)
        // The fragment shader paints lids wherever u_blink is above zero, so it stays zero until
        // the eyes are drawn.
        shader.setUniformf("u_blink", 0f)

        //  On the crash screen the facepalm replaces the upper arm and wave, and
        //  "Oops" replaces the smile. Head, face and eyes share one joint.
        drawPart("Jacket", transform)
        val crash = spot == AmzySpot.CRASH
        // joint restarts from the body transform, so arm rotations never carry into the head.
        joint.set(transform)
        if (crash) {
            //  The facepalm settles into place over the first 0.42 s, pivoting about its shoulder.
            val settle = (1f - time / 0.42f).coerceIn(0f, 1f)
            // Translating to the pivot, rotating and translating back turns the arm about model
            // point (-0.155, 0.72, 0.01).
            joint.translate(-0.155f, 0.72f, 0.01f).rotate(Vector3.Z, 26f * settle * settle)
                .rotate(Vector3.X, 18f * settle * settle).translate(0.155f, -0.72f, -0.01f)
            drawPart("Facepalm", joint)
        } else {
            drawPart("UpperArm", transform)
            //  On the result screen, a short wave repeats every five seconds.
            val greet = if (spot == AmzySpot.RESULT) sin(time * 10f) * 14f * (1.6f - time % 5f).coerceIn(0f, 1f) else 0f
            joint.translate(-0.24f, 0.615f, 0.04f).rotate(Vector3.Z, greet + breath * 3f)
                .translate(0.24f, -0.615f, -0.04f)
            drawPart("Wave", joint)
        }
        // On the crash screen, rise falls from 10 at time 0 to 0 at 0.5 s, lifting the head's tilt
        // back up.
        val rise = if (crash) (1f - time * 2f).coerceAtLeast(0f) * 10f else 0f
        val nod = if (crash) 3f else 5f + sin(time * 1.45f) * 2f
        val tilt = if (crash) breath + 2f - rise else -8f + breath * 1.5f
        // Head, face and eyes pivot about model height 0.8, applying nod, then tilt, then a slow
        // sway that is off on the crash screen.
        joint.set(transform).translate(0f, 0.8f, 0f).rotate(Vector3.Z, nod).rotate(Vector3.X, tilt)
            .rotate(Vector3.Y, if (crash) 0f else sin(time * 1.06f) * 2f).translate(0f, -0.8f, 0f)
        drawPart("Head", joint)
        drawPart(if (crash) "Oops" else "Smile", joint)
        //  A regular blink every 3.85 s, plus a longer squeeze shortly after the crash.
        val blink = (1.22f - abs(time % 3.85f - 2.78f) * 12f).coerceIn(0f, 1f)
        // The crash squeeze is fully closed from 0.31 s to 1.43 s and fully open outside 0.17 s to
        // 1.57 s. maxOf keeps whichever value closes the lid more.
        shader.setUniformf("u_blink", maxOf(blink, if (crash) ((0.7f - abs(time - 0.87f)) * 7f).coerceIn(0f, 1f) else 0f))
        // Drawn last, so only the eyes ever see a nonzero u_blink.
        drawPart("Eyes", joint)
    }

    private fun drawPart(name: String, matrix: Matrix4) {
        // getValue throws if the model has no part by this name.
        val section = sections.getValue(name)
        shader.setUniformMatrix("u_world", matrix)
        // start and count are index offsets, so each part is one ranged draw from the shared mesh.
        mesh.render(shader, GL20.GL_TRIANGLES, section.start, section.count)
    }

    /**
     * Frees both GPU resources, so the instance must not draw afterwards.
     */
    override fun dispose() {
        mesh.dispose()
        shader.dispose()
    }

    /**
     * In the vertex shader, a_jacket blends the vertex colour toward u_paint (0 keeps it, 1
     * multiplies it fully). v_socket is centred on (0.0655, 0.95) with radii 0.04 by 0.032, and
     * abs(x) lets both eyes share one socket.
     */
    private companion object {
        //  a_color/u_paint arrive already in linear space; the final 0.4545 power
        //  gamma-encodes the shaded colour.
        const val VERTEX = """
            attribute vec3 a_position, a_normal, a_color;
            uniform mat4 u_camera, u_world;
            attribute float a_jacket;
            uniform vec3 u_eye, u_paint;
            varying vec3 v_color, v_normal, v_view;
            varying vec2 v_socket;
            void main() {
                vec4 point = u_world * vec4(a_position, 1.);
                v_normal = (u_world * vec4(a_normal,0.)).xyz;
                v_view = u_eye - point.xyz;
                v_color = a_color * mix(vec3(1.), u_paint, a_jacket);
                v_socket = (vec2(abs(a_position.x),a_position.y) - vec2(.0655,.95)) / vec2(.04,.032);
                gl_Position = u_camera * point;
            }
        """

        /**
         * Lights with a raised ambient, wrapped diffuse, a specular highlight and a warm sun
         * weighted by rim. For blinks, u_blink moves the upper and lower boundaries of the unit
         * socket toward a seam below centre, paints everything outside them as lid and darkens a
         * lash band along the upper edge. At u_blink 0.5 and x 0, the top is 0.43 and the bottom
         * -0.675.
         */
        const val FRAGMENT = """
            #ifdef GL_ES
            precision mediump float;
            #endif
            varying vec3 v_color, v_normal, v_view;
            varying vec2 v_socket;
            uniform float u_blink;
            void main() {
                vec3 n = normalize(v_normal);
                vec3 v = normalize(v_view);
                vec3 key = normalize(vec3(-.48,.72,.64));
                vec3 sun = normalize(vec3(.64,.54,-.66));
                float diffuse = max(0., .34 + .66*dot(n,key));
                float shine = pow(max(0.,dot(n,normalize(key+v))),30.);
                float rim = pow(1.-clamp(dot(n,v),0.,1.),2.);
                vec3 light = vec3(.43,.36,.39) + diffuse * vec3(.89,.87,.89);
                vec3 color = v_color * light + vec3(.048,.055,.075)*shine;
                color += vec3(1.,.44,.15)*max(0.,dot(n,sun))*(.15+rim);
                color += vec3(.07,.095,.13)*rim;
                if (u_blink > 0.) {
                    float arc = clamp(1. - v_socket.x*v_socket.x, 0., 1.);
                    float seam = -.27*arc;
                    float top = mix(1.13*sqrt(arc), seam, u_blink);
                    float bottom = mix(-1.08*sqrt(arc), seam, u_blink);
                    vec3 lid = vec3(.70,.25,.11)*light;
                    if (v_socket.y > top || v_socket.y < bottom) color = lid;
                    float lash = 1. - smoothstep(.08,.18,abs(v_socket.y-top));
                    color = mix(color, vec3(.034,.012,.011), lash);
                }
                gl_FragColor = vec4(pow(color,vec3(.4545)),1.);
            }
        """
    }
}
