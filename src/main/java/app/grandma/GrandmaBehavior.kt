/*
 * Base class for grandma's behavior scripts. It tunes the shared human script for her clips and
 * installs a track controller that listens to one home-out clip. Walk start runs at a fixed speed
 * factor, the sided walk-end clips get carrying-hand tracks, and home-out clips get a rotation
 * clip only when asked. Transitions out of the second home-out clip and its hand tracks take zero
 * time, and playback speed follows Config.timeSpeed.
 */
package app.grandma

import app.behavior.ScriptHuman
import app.character.SpineTrackController
import app.character.ActorScript
import common.Config
import app.ixritix.AnimParams
import app.tracks.BodyTracks
import rs.lib.mp.spine.SpineAnimationState
import rs.lib.mp.spine.SpineTrackEntry

abstract class GrandmaBehavior(id: String, grandma: Grandma) : ScriptHuman(id, grandma) {
    /**
     * One controller per script, exposed through trackManager.
     */
    private val trackHandler = TrackHandler(this)

    companion object {}

    override fun getSpeedFactor(
        i: Int,
        name: String,
    ): Float =
        if (name == "walk/start") {
            0.75f
        } else {
            super.getSpeedFactor(i, name)
        }

    override fun handAnimFor(
        baseAnim: String,
        i: Int,
    ): String =
        when (baseAnim) {
            "walk/end_left" -> {
                "tracks/hand/end/hand_carry_left"
            }

            "walk/end_right" -> {
                "tracks/hand/end/hand_carry_right"
            }

            else -> {
                super.handAnimFor(baseAnim, i)
            }
        }

    override fun findRotationAnim(
        walkAnim: String,
        z: Boolean,
    ): String? =
        if (BodyTracks.homeOutAnims.contains(walkAnim)) {
            if (z) {
                "rotation/0"
            } else {
                null
            }
        } else {
            super.findRotationAnim(walkAnim, z)
        }

    override val trackManager: TrackHandler get() = trackHandler

    /**
     * Throws ClassCastException if the script's actor is not a Grandma.
     */
    val grandma: Grandma get() = actor as Grandma

    override fun getTransitionTime(
        cur: String,
        next: String,
    ): Float =
        if (cur == BodyTracks.homeOutAnims[1] ||
            cur == "tracks/hand/home_out/hand_carry_right" ||
            cur == "tracks/hand/home_out/hand_carry_left"
        ) {
            0f
        } else {
            super.getTransitionTime(cur, next)
        }

    override val speedScale: Float get() = Config.timeSpeed

    inner class TrackHandler(script: ActorScript) : SpineTrackController(script) {
        override fun playOnTrack(
            i: Int,
            data: AnimParams,
        ): SpineTrackEntry? {
            val entry = super.playOnTrack(i, data)
            // Only the second home-out clip on track 0 gets the event listener; every other play
            // returns its entry untouched.
            if (i == 0 && data.name == BodyTracks.homeOutAnims[1]) {
                if (entry != null) {
                    val g = this@GrandmaBehavior
                    entry.setListener { state, i, entry2, eventName ->
                        handleTrackEvent(g, state, i, entry2, eventName)
                    }
                }
            }
            return entry
        }

        private fun handleTrackEvent(
            g: GrandmaBehavior,
            state: SpineAnimationState,
            i: Int,
            entry: SpineTrackEntry,
            eventName: String,
        ) {
            // Events with index 2 always call onDirectionChanged(false). Index 5 does so only for
            // the flip event, and any other index is ignored.
            when (i) {
                2 -> {
                    g.onDirectionChanged(false)
                }

                5 -> {
                    if (eventName == "flip") {
                        g.onDirectionChanged(false)
                    }
                }

                else -> {
                    Unit
                }
            }
        }
    }
}
