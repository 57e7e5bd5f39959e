/*
 * Builds the GLSL programs for cars and for ground pieces. Both pass world positions through a
 * shared bend function, so geometry follows the road's curve behind the eye. The car program
 * lights a painted body with sky and ground ambient light, sun, a mipmapped cube-map reflection,
 * tone mapping, gamma and distance fog. An optional SKIN define adds a texture whose alpha picks
 * where the paint applies. The ground program handles alpha cut-out, water, asphalt detail and the
 * same fog, and compile prepares every source the same way.
 */
package game

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.glutils.ShaderProgram
import kotlin.math.pow

// Both programs share the world-bending block so everything they draw
// curves with the road.

private const val PRECISION = "#ifdef GL_ES\nprecision mediump float;\n#endif\n"

/**
 * bend moves a point sideways and up by sampling u_road at one entry per 40 units of distance
 * behind the eye, starting from u_phase. Points level with or past the eye use distance zero. Each
 * entry holds a position in xy and a tangent in zw, and the cubic Hermite formula meets a.xy at t
 * = 0 and b.xy at t = 1. pos is capped at 26 and base at 25, so b never reads past entry 26.
 * Example: phase 0.5 and d = 100 give pos 3, so offset = u_road[3].xy.
 */
private const val BEND = """
uniform vec3 u_eye;
uniform float u_phase;
uniform vec4 u_road[27];
vec3 bend(vec3 p) {
    float d = max(0.0, u_eye.z - p.z);
    float pos = min(u_phase + d / 40.0, 26.0);
    float base = min(floor(pos), 25.0);
    float t = pos - base;
    vec4 a = u_road[int(base)];
    vec4 b = u_road[int(base) + 1];
    vec2 delta = b.xy - a.xy;
    vec2 offset = a.xy + t * (a.zw + t * (3.0*delta - 2.0*a.zw - b.zw + t * (a.zw + b.zw - 2.0*delta)));
    return vec3(p.xy + offset, p.z);
}
"""

/**
 * Bending comes after the world transform and before u_viewProj, so lighting uses the unbent
 * position and normal. v_side carries the model-space x, so the fragment stage paints the accent
 * where its absolute value lies between u_stripe.x and u_stripe.y on upward-facing surfaces.
 */
private const val CAR_VERTEX = """
attribute vec3 a_position;
attribute vec3 a_normal;
attribute float a_ao;
#ifdef SKIN
attribute vec2 a_texCoord0;
varying vec2 v_uv;
#endif
uniform mat4 u_viewProj;
uniform mat4 u_world;
varying vec3 v_normal;
varying vec3 v_view;
varying float v_ao;
varying float v_side;
$BEND
void main() {
    vec4 world = u_world * vec4(a_position, 1.0);
    v_normal = (u_world * vec4(a_normal, 0.0)).xyz;
    v_view = u_eye - world.xyz;
    v_ao = a_ao;
    v_side = a_position.x;
#ifdef SKIN
    v_uv = a_texCoord0;
#endif
    gl_Position = u_viewProj * vec4(bend(world.xyz), 1.0);
}
"""

// Every car shares this lighting model. What makes them look different is
// how shiny they are and what colour they are.
private const val CAR_FRAGMENT = """
$PRECISION
varying vec3 v_normal;
varying highp vec3 v_view;
varying float v_ao;
varying float v_side;
uniform vec2 u_stripe;
uniform vec3 u_accent;
#ifdef SKIN
varying highp vec2 v_uv;
uniform sampler2D u_tex;
#endif
uniform samplerCube u_env;
uniform vec3 u_base;
uniform vec4 u_surface; // metal, reflectivity, gloss, emissive
uniform vec3 u_sunDir;
uniform vec3 u_sunColor;
uniform vec3 u_skyLight;
uniform vec3 u_groundLight;
uniform vec3 u_fogColor;
uniform float u_fogDensity;
void main() {
    float side = abs(v_side);
    vec3 paint = mix(u_base, u_accent, step(u_stripe.x, side) * step(side, u_stripe.y) * step(0.1, v_normal.y));
    vec3 base = paint;
    vec4 surface = u_surface;
#ifdef SKIN
    // Alpha marks the pixels that take the chosen paint. Everything else keeps the picture's own colour.
    vec4 skin = texture2D(u_tex, v_uv);
    vec3 own = pow(skin.rgb, vec3(2.2));
    base = mix(own, paint * own * 1.65, skin.a);
    surface = mix(vec4(0.0, 0.05, 0.6, 0.0), u_surface, skin.a);
#endif
    vec3 n = normalize(v_normal);
    highp float dist = length(v_view);
    vec3 v = v_view / dist;
    if (dot(n, v) < 0.0) n = -n;
    float nv = dot(n, v);
    vec3 r = reflect(-v, n);
    float fresnel = surface.y + (1.0 - surface.y) * pow(max(0.0, 1.0 - nv), 5.0);
    vec3 env = textureCube(u_env, r, (1.0 - surface.z) * 5.0).rgb;
    // Sunset strip in the clearcoat, cooler skylight above it.
    vec3 sunset = mix(vec3(1.0, 0.42, 0.16), vec3(0.46, 0.66, 1.0), smoothstep(0.05, 0.64, r.y));
    float horizon = smoothstep(-0.06, 0.04, r.y) * (1.0 - smoothstep(0.1, 0.36, r.y));
    env = pow(env, vec3(2.2)) * sunset * 1.4 + horizon * vec3(0.86, 0.34, 0.13);
    env += vec3(1.0, 0.5, 0.19) * pow(max(dot(r, u_sunDir), 0.0), 16.0) * 2.4;
    vec3 ambient = mix(u_groundLight, u_skyLight, n.y * 0.5 + 0.5);
    vec3 light = ambient * v_ao + u_sunColor * max(dot(n, u_sunDir), 0.0) * smoothstep(0.2, 0.7, v_ao);
    float spec = pow(max(dot(r, u_sunDir), 0.0), 20.0 + 180.0 * surface.z) * surface.z;
    vec3 diffuse = base * light * (1.0 - surface.x * 0.75);
    vec3 reflection = env * mix(vec3(fresnel), base * 1.6 + fresnel, surface.x) * v_ao * v_ao;
    vec3 color = diffuse + reflection + u_sunColor * spec * 0.8 + base * surface.w;
    color = clamp(color * (2.51 * color + 0.03) / (color * (2.43 * color + 0.59) + 0.14), 0.0, 1.0);
    color = pow(color, vec3(0.4545));
    float fog = 1.0 - exp(-dist * dist * u_fogDensity);
    gl_FragColor = vec4(mix(color, u_fogColor, fog), 1.0);
}
"""

/**
 * Barriers are lowered only when u_curbs.y exceeds u_curbs.x and the vertex lies more than 10
 * units from x = 6.15. d is positive inside either depth window on -z, and height shrinks by up to
 * 78% over its first 18 units. For example, window 100 to 200 and z = -150 give d = 50 and height
 * times 0.22. v_road.y is lateral offset divided by forward distance, which is clamped at 0.1.
 */
private const val GROUND_VERTEX = """
attribute vec3 a_position;
attribute vec2 a_texCoord0;
attribute vec4 a_color;
uniform mat4 u_viewProj;
uniform vec2 u_scroll;
uniform vec4 u_curbs;
uniform float u_shift; // how far along the road this piece sits
varying highp vec2 v_uv;
varying vec4 v_color;
varying highp float v_dist;
varying vec2 v_road;
$BEND
void main() {
    vec3 p = a_position + vec3(0.0, 0.0, u_shift);
    // Lower only the outer barriers. The median remains full height.
    if (u_curbs.y > u_curbs.x && abs(p.x - 6.15) > 10.0) {
        float d = max(min(-p.z-u_curbs.x, u_curbs.y+p.z), min(-p.z-u_curbs.z, u_curbs.w+p.z));
        p.y *= 1.0 - 0.78*smoothstep(0.0, 18.0, d);
    }
    v_uv = a_texCoord0 + u_scroll;
    v_color = a_color;
    v_dist = length(u_eye - p);
    v_road = vec2(p.x, (p.x - u_eye.x) / max(0.1, u_eye.z - p.z));
    gl_Position = u_viewProj * vec4(bend(p), 1.0);
}
"""

/**
 * Fragments below u_cut alpha are discarded before shading. Water replaces the colour with a
 * distance-driven gradient, using the green channel as ripple strength. Asphalt lanes are 3.5
 * wide, with rubber peaking 0.8 from each lane centre: x = 0.8 gives lane 0.8 and 17% darkening.
 * Zero fog density leaves colour unchanged.
 */
private const val GROUND_FRAGMENT = """
$PRECISION
varying highp vec2 v_uv;
varying vec4 v_color;
varying highp float v_dist;
varying vec2 v_road;
uniform sampler2D u_tex;
uniform float u_cut;
uniform float u_asphalt;
uniform float u_water;
uniform vec3 u_fogColor;
uniform float u_fogDensity;
void main() {
    vec4 color = texture2D(u_tex, v_uv) * v_color;
    if (color.a < u_cut) discard;
    if (u_water > 0.0) {
        // Streaks of dusk sky reflected in the moving ripples.
        float ripple = (color.g - 0.31) * 2.5;
        float horizon = smoothstep(20.0, 145.0, v_dist + 65.0 * ripple);
        float glint = max(0.0, 1.0 - abs(v_road.y - 0.6 + ripple * 0.55) * 2.7);
        color.rgb = mix(vec3(0.08, 0.32, 0.4), vec3(0.76, 0.51, 0.49), horizon);
        color.rgb += vec3(0.32, 0.4, 0.43) * ripple + vec3(1.0, 0.6, 0.23) * glint * glint * 0.7;
    } else if (u_fogDensity > 0.0) {
        color.rgb *= vec3(0.85, 0.72, 0.76);
        color.rgb += vec3(0.01, 0.025, 0.065);
    }
    if (u_asphalt > 0.0) {
        // Rubber in the wheel paths and a broken ribbon of reflected sunlight.
        float lane = abs(mod(v_road.x + 1.75, 3.5) - 1.75);
        float rubber = 1.0 - smoothstep(0.04, 0.53, abs(lane - 0.8));
        float shade = smoothstep(4.4, 6.4, abs(v_road.x + 0.3));
        float shine = max(0.0, 1.0 - abs(v_road.y - 0.45) * 2.3);
        color.rgb *= vec3(0.85, 0.92, 1.0) * (1.0 - 0.17 * rubber - 0.44 * shade);
        color.rgb += vec3(1.0, 0.54, 0.18) * shine * shine * color.r * 0.72;
    }
    float fog = 1.0 - exp(-v_dist * v_dist * u_fogDensity);
    gl_FragColor = vec4(mix(color.rgb, u_fogColor, fog), color.a);
}
"""

// Converts an sRGB colour to linear space before uploading it.
fun ShaderProgram.setLinearColor(name: String, color: Color) =
    setUniformf(name, color.r.pow(2.2f), color.g.pow(2.2f), color.b.pow(2.2f))

private fun compile(name: String, vertex: String, fragment: String): ShaderProgram {
    // This libGDX flag is global. With it off, setting a uniform the program does not declare is
    // ignored instead of throwing, and the car and ground programs declare different uniform sets.
    ShaderProgram.pedantic = false
    // `highp` is not a keyword in desktop GLSL, so it is defined away outside GL ES.
    val portable = { source: String ->
        "#ifndef GL_ES\n#define highp\n#endif\n$source"
    }
    // The prefix comes first, so highp is defined away before PRECISION or a SKIN define is read.
    val program = ShaderProgram(portable(vertex), portable(fragment))
    // A failed compile throws IllegalStateException carrying the driver's log.
    check(program.isCompiled) { "The $name shader failed to compile. Fix the GLSL in Shaders.kt: ${program.log}" }
    return program
}

/**
 * The same SKIN define goes on both stages, so the v_uv varying exists in both or in neither.
 */
fun carShader(skinned: Boolean): ShaderProgram =
    compile("car", (if (skinned) "#define SKIN\n" else "") + CAR_VERTEX, (if (skinned) "#define SKIN\n" else "") + CAR_FRAGMENT)

fun groundShader(): ShaderProgram = compile("ground", GROUND_VERTEX, GROUND_FRAGMENT)
