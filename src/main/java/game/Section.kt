package game

import com.badlogic.gdx.graphics.Mesh

/** One corridor segment: its optional detail mesh and the trees left standing in it. */
internal class Section(val details: Mesh?, val trees: List<TreeSpot>)
