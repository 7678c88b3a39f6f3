// Stand-in for the host's sound manager: hands out sounds by path; there are no sound files.
package audio

import app.sound.Sound

class SoundManager {
    fun getSound(path: String) = Sound(path)

    fun load(path: String) = Sound(path)

    fun play(path: String, volume: Float, pan: Float): Sound =
        Sound(path).also { it.volume = volume; it.pan = pan; it.play() }

    fun playEffect(name: String): Sound = Sound(name).also { it.play() }

    /** Plays the host's effect sound number [id]. */
    fun playSound(id: Int) = playEffect(id.toString())
}
