/*
 * Pairs a mesh with the slot name it was loaded under.
 */
package game

import com.badlogic.gdx.graphics.Mesh

class CarPart(val slot: String, val mesh: Mesh)
