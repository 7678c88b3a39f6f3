// Stand-in for the host's horse sounds: the sets a horse's sounds are drawn from (blank placeholder
// names; there are no sound files) and their player, which pans each sound by its provider and
// plays it through the host's sound stand-in while started and playing.
package yo.lib.mp.gl.sound

import app.audio.FloatProvider
import app.sound.Sound
import audio.SoundManager

/** [type] is the horse's type; its sets are chosen by the caller. */
class HorseSound(private val sounds: SoundManager, type: Int) {
    private var panProvider: FloatProvider? = null
    private var started = false
    private var play = false
    private var current: Sound? = null

    fun setPanProvider(provider: FloatProvider) {
        panProvider = provider
    }

    fun start() {
        started = true
    }

    fun setPlay(play: Boolean) {
        this.play = play
        if (!play) current?.stop()
    }

    /** Plays the sound [name]; null plays nothing. */
    fun play(name: String?) {
        if (name == null || !started || !play) return
        current?.stop()
        current = sounds.getSound(name).also {
            it.pan = panProvider?.run() ?: 0f
            it.play()
        }
    }

    fun dispose() {
        current?.dispose()
        current = null
    }

    companion object {
        private fun set(name: String, count: Int) = Array(count) { "horse/${name}_${it + 1}" }

        fun commonSounds() = set("common", 3)

        fun uncommonSounds() = set("uncommon", 2)

        fun rareSounds() = set("rare", 1)

        fun alternateSounds() = set("alternate", 2)
    }
}
