package game

import com.badlogic.gdx.graphics.Mesh

/** A map piece with its meshes and tree spots. */
internal class Piece(
    val land: Mesh,
    val props: Mesh,
    val water: Mesh?,
    val trees: List<TreeSpot>,
)
