/*
 * Holds the services every screen shares and turns pad presses into wrapped focus indices, caching
 * each car model by its file name.
 */
package game

import com.badlogic.gdx.Gdx

//  Shared across screens: UI, scene, profile, input, sounds and a cache of
//  loaded car models.
class App(val ui: Ui, val scene: RoadScene, val profile: Profile = Profile()) {
    val pads = Pads()
    val sounds = Sounds()
    private val models = HashMap<String, CarModel>()

    /**
     * getOrPut loads a file only on its first request, and later specs naming the same file share
     * that instance.
     */
    fun model(spec: CarSpec) = models.getOrPut(spec.file) { CarModel.load(Gdx.files.internal("cars/${spec.file}.car")) }

    //  Both directions are read at once (they cancel out), then the focus wraps around.
    fun moveFocus(focus: Int, size: Int): Int = move(focus, size, Key.UP, Key.DOWN)

    fun moveAcross(focus: Int, size: Int): Int = move(focus, size, Key.LEFT, Key.RIGHT)

    private fun move(focus: Int, size: Int, back: Key, forward: Key): Int {
        val direction = (if (pads.hit(forward)) 1 else 0) - (if (pads.hit(back)) 1 else 0)
        if (direction != 0) sounds.tick()
        // Adding size keeps the sum non-negative: with UP at focus 0 in a list of 4, (0 - 1 + 4) %
        // 4 gives 3.
        return (focus + direction + size) % size
    }
}
