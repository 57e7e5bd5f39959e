package game

import com.badlogic.gdx.math.Vector3

/** Lighting and fog parameters for the road scene. */
class Atmosphere(
    val sunDir: Vector3 = Vector3(0.35f, 0.5f, -0.6f).nor(),
    val sun: Vector3 = Vector3(1.05f, 0.86f, 0.68f),
    val sky: Vector3 = Vector3(0.5f, 0.53f, 0.62f),
    val ground: Vector3 = Vector3(0.2f, 0.18f, 0.17f),
    val fog: Vector3 = Vector3(0.737f, 0.71f, 0.667f),
    val fogDensity: Float = 0.00002f,
)
