/*
 * Loads every clip from sound/ as a WAV file and plays one-shot effects at fixed volumes. Each car
 * has a low and a high engine loop that run together. engine is called repeatedly to retune their
 * pitch and volume, and switching cars stops the previous pair first.
 */
package game

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.audio.Sound
import com.badlogic.gdx.utils.Disposable

class Sounds : Disposable {
    private val engines = CARS.associate {
        it.id to (Loop(load("engines/${it.id}_low")) to Loop(load("engines/${it.id}_high")))
    }
    private val crash = load("crash")
    private val whoosh = load("whoosh")
    private val tick = load("tick")
    private val chime = load("coin")
    private val fanfare = load("personal_best")

    private var active: String? = null
    private var boostActive = false

    fun tick() { tick.play(0.35f) }
    fun win() { chime.play(0.5f) }
    fun personalBest() { fanfare.play(0.5f) }
    fun crash() { crash.play(0.9f) }
    fun whoosh() { whoosh.play(0.7f) }

    fun engine(car: String, revs: EngineRevs, boosting: Boolean) {
        if (car != active) { engineOff(); active = car }
        // getValue throws NoSuchElementException for a car id with no loaded loops.
        val (low, high) = engines.getValue(car)
        low.play(revs.lowPitch, revs.lowVolume)
        high.play(revs.highPitch, revs.highVolume)
        // The whoosh fires only when boosting turns on, at volume 0.65 and pitch 0.67.
        if (boosting && !boostActive) whoosh.play(0.65f, 0.67f, 0f)
        boostActive = boosting
    }

    fun engineOff() {
        boostActive = false
        active?.let { engines.getValue(it).let { (low, high) -> low.stop(); high.stop() } }
        active = null
    }

    override fun dispose() {
        engineOff()
        engines.values.forEach { (low, high) -> low.sound.dispose(); high.sound.dispose() }
        listOf(crash, whoosh, tick, chime, fanfare).forEach(Sound::dispose)
    }

    private fun load(name: String) = Gdx.audio.newSound(Gdx.files.internal("sound/$name.wav"))

    /**
     * An id of -1 means not looping. The first play starts a loop, and later calls only adjust
     * that instance. stop halts every instance of the sound.
     */
    private class Loop(val sound: Sound) {
        private var id = -1L
        fun play(pitch: Float, volume: Float) {
            if (id == -1L) id = sound.loop(volume, pitch, 0f)
            else { sound.setPitch(id, pitch); sound.setVolume(id, volume) }
        }
        fun stop() { sound.stop(); id = -1L }
    }
}
