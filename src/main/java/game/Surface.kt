package game

import com.badlogic.gdx.graphics.Color

/** Material parameters of a rendered surface. */
class Surface(val color: Color, val metal: Float, val reflect: Float, val gloss: Float, val glow: Float = 0f)
