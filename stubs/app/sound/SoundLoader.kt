// Stand-in for the host's sound loader: hands on to the sound manager for the sound at a path
// (there are no sound files).
package app.sound

import audio.SoundManager

object SoundLoader {
    fun create(manager: SoundManager, path: String): Sound = manager.getSound(path)
}
