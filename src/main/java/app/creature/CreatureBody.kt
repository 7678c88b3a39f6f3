package app.creature

import rs.lib.mp.spine.SpineObject
import rs.lib.mp.spine.SpineTrackEntry

/**
 * A creature's body: the spine object of [skeleton], shown as the creature's content, and the
 * animator that plays it. The body steps its skeleton itself, with the creature's tick.
 */
open class CreatureBody(creature: Creature, skeleton: String) {
    val spine = SpineObject()
    val animator = Animator(spine)

    init {
        spine.setLoaded(skeleton)
        // Left out of the host's own spine update: tick() steps it.
        spine.isPlaying = false
        creature.addChild(spine)
        // The spine is added as a child and also set as the content the creature shows.
        creature.content = spine
    }

    open fun isActive() = spine.isLoaded && !spine.isDisposed

    /**
     * Milliseconds become seconds: a 16 ms tick steps the skeleton by 0.016.
     */
    open fun tick(deltaMs: Long) = spine.update(deltaMs / 1000f)

    /** Plays the body's animations on its first track. */
    class Animator(private val spine: SpineObject) {
        fun setSkin(name: String) = spine.skeleton.setSkin(name)

        // Always track 0 and looping; each call replaces what the track is playing.
        fun play(name: String): SpineTrackEntry = spine.setAnimation(0, name, true)

        fun current(): SpineTrackEntry? = spine.state.getCurrent(0)

        fun clearTracks() = spine.state.clearTracks()
    }
}
