/*
 * Plays sounds for an actor's script and sets each sound's stereo pan and volume from where the
 * actor stands before starting it. Sounds come from the game context's sound manager by path, and
 * village sounds are looked up under a village/ prefix. The delayed variants post the same calls
 * to the main thread's queue.
 */
package app.character

import common.Threads
import math.Constants
import geom.Vector2
import app.sound.Sound
import app.ixritix.IxriTix
import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.max
import kotlin.math.min

class SoundPlayer(private val script: ActorScript) {
    private val ixriTix: IxriTix
        get() = script.actor

    fun playSound(path: String, loop: Boolean = false, volume: Float = 1f): Sound {
        val sound = script.gameContext.getSoundManager().getSound(path)
        this.startSound(sound, loop, volume)
        return sound
    }

    fun startSound(sound: Sound, loop: Boolean = false, volume: Float = 1f) {
        applyPanAndVolume(sound, volume)
        // Looping is requested as -1 and a single play as 0.
        sound.loop = if (loop) -1 else 0
        sound.play()
    }

    fun playSoundLater(delay: Long, path: String, loop: Boolean, volume: Float) {
        // checkNotNull throws IllegalStateException when there is no main thread queue. The sound
        // is fetched and panned only when the delayed call runs.
        val queue = checkNotNull(Threads.getMainThread())
        queue.executeLater({ playSound(path, loop, volume) }, delay)
    }

    fun startSoundLater(delay: Long, sound: Sound, loop: Boolean = false) {
        val queue = checkNotNull(Threads.getMainThread())
        queue.executeLater({ startSound(sound, loop) }, delay)
    }

    fun playVillageSound(name: String, loop: Boolean = false, volume: Float = 1f): Sound {
        val fileName = "village/" + name
        val sound = script.gameContext.getSoundManager().getSound(fileName)
        sound.setName(name)
        startSound(sound, loop, volume)
        return sound
    }

    fun playVillageSoundLater(delay: Long, name: String, loop: Boolean = false) {
        val queue = checkNotNull(Threads.getMainThread())
        queue.executeLater({ playVillageSound(name, loop) }, delay)
    }

    // Pan follows the actor's screen position; volume falls off with pan, depth and distance from the landscape centre.
    fun applyPanAndVolume(sound: Sound, volume: Float = 1f) {
        val globalPosition = script.container.localToGlobal(Vector2(ixriTix.getScreenX(), ixriTix.getScreenY()))
        // This maps the actor's global x to -1 at the stage's left edge and 1 at its right edge.
        // For example, x = 300 on a stage 1200 wide gives 0.25 * 2 - 1 = -0.5.
        val panX = (globalPosition.data[0] / script.landscapeView.getStage().getWidth()) * 2 - 1
        // The volume is halved and then scaled by exp(-|pan|). It is also scaled by a depth decay
        // that starts past 740 (depth 1240 gives exp(-1)), and by Constants.progress of the
        // actor's distance from the view's horizontal centre.
        val panVolume = exp(-abs(panX)) * volume * 0.5f * exp(-max(ixriTix.getWorldZ() - 740f, 0f) / 500f) * Constants.progress(abs(ixriTix.getScreenX() / ixriTix.getLandscape().getView().getWidth() - 0.5f), 0.65f, 0.5f)
        // An actor off stage gives a panX outside -1..1, so the pan is clamped.
        sound.pan = min(max(panX, -1f), 1f)
        sound.volume = panVolume
    }

    /** The sound at [path], not started yet; playLoadedSound starts it. */
    fun loadSound(path: String): Sound = script.gameContext.getSoundManager().getSound(path)

}
