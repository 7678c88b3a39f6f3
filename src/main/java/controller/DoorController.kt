package controller

import rs.lib.mp.spine.SpineObject
import rs.lib.mp.spine.SpineTrackEntry
import yo.lib.mp.gl.landscape.core.LandscapeView

/**
 * The house door: its skeleton plays the door animations of those who come and go; it is free
 * (reads open) while it idles.
 */
class DoorController(private val spine: SpineObject, private val view: LandscapeView) {
    /**
     * Idles from the start, so isOpen() is true until someone plays a door animation.
     */
    init {
        spine.setPlaying(true)
        spine.state.setAnimation(0, "idle", true)
    }

    /** Plays [name] at once. */
    fun playAnimation(name: String, speed: Float): SpineTrackEntry =
        spine.state.setAnimation(0, name, false).also { it.timeScale = speed }

    /** Plays [name] at once, or after the current animation when it loops. */
    fun play(name: String, speed: Float, loop: Boolean = false): SpineTrackEntry =
        if (loop) queue(name, speed, true) else playAnimation(name, speed)

    /**
     * Queued behind the current track-0 entry instead of replacing it.
     */
    fun queue(name: String, speed: Float, loop: Boolean): SpineTrackEntry =
        spine.state.addAnimation(0, name, loop, 0f).also { it.timeScale = speed }

    /** True while no one is using the door: it idles or has finished its animation. */
    fun isOpen(): Boolean {
        // No current entry, as after detach(), counts as free.
        val entry = spine.state.getCurrent(0) ?: return true
        // A finished one-shot animation also frees the door without going back to idle.
        return entry.animationName == "idle" || entry.isComplete
    }

    fun detach() {
        // Leaves no current entry, so isOpen() reads true afterwards.
        spine.state.clearTracks()
    }
}
