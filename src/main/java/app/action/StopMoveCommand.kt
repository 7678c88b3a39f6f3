/*
 * Brings a moving actor to rest: start plays the first existing stop animation on track 0, and
 * update keeps the movement force on until that track completes. With exact set, each update also
 * eases worldX toward destX with a pull that grows as the stop animation progresses. It snaps onto
 * destX with zero velocity when the actor crosses the target or the stop ends. trimFactor, when
 * given, shortens the stop animation for short stopping distances.
 */
package app.action

import app.ixritix.AnimParams
import rs.core.severe
import rs.lib.mp.spine.SpineTrackEntry
import kotlin.math.abs
import kotlin.math.asin
import kotlin.math.exp
import kotlin.math.sign
import kotlin.math.sin

class StopMoveCommand(
    private val exact: Boolean,
    private val destX: Float,
    private val trimFactor: Float = Float.NaN
) : ActorCommand() {
    private lateinit var trackStop: SpineTrackEntry

    /**
     * Inexact stop; destX is then never read, because every use of it is behind exact.
     */
    constructor() : this(false, 0f)

    override fun describe() = "stopMove(isExact=$exact, xDst=$destX, trimFactor=$trimFactor)"

    override fun start() {
        for (stopAnim in stopAnimationNames()) {
            if (!owner.spineObject.state.hasAnimation(stopAnim)) continue
            val ends = listOf("end", "end_left", "end_right")
            val defaults = listOf(owner.actor.defaultAnimation + "/default", owner.actor.defaultAnimation + "/0")
            // An end-type stop played from the gait's default or 0 pose is replaced by the actor's
            // next animation name, if that animation exists.
            val animToPlay = if (ends.contains(stopAnim.substringAfterLast('/')) && defaults.contains(owner.actor.trackNames[0])) {
                owner.actor.nextAnimationName().takeIf { owner.spineObject.state.hasAnimation(it) } ?: stopAnim
            } else stopAnim

            if (!trimFactor.isNaN()) {
                trackStop = owner.trackManager.playOnTrack(0, AnimParams(animToPlay, loop = false, forceRestart = false)) ?: error("Required value was null.")
                // trim = 1/2 - sin(asin(1 - 2t^2) / 3)
                val trim = .5f - sin(asin(1 - trimFactor * trimFactor * 2) / 3f)
                // trackStop keeps this shortened first entry; the later progress in update is
                // measured against its scaled duration.
                trackStop.trackDuration *= trim

                // The same animation is played again with forceRestart, then set to its end with a
                // 0.25 mix.
                val st = owner.trackManager.playOnTrack(0, AnimParams(animToPlay, loop = false, forceRestart = true))
                if (st != null) {
                    st.mixDuration = .25f
                    st.trackTime = st.trackDuration
                }
            } else {
                owner.runTransitionAnimations(owner.actor.trackNames[0], animToPlay, loop = false)
                trackStop = owner.actor.trackEntries[0] ?: error("Required value was null.")
            }

            // After a stop from run, the default gait becomes walk.
            if (owner.actor.defaultAnimation == "run") owner.switchToWalk()
            return
        }

        // Reached only if none of the candidate stop animations exists; trackStop then stays
        // unset, and an exact stop pulls onto destX at full strength from the start.
        severe("${owner.actor.name} CommandStopMove.set() Can't find animation to stop walking")
    }

    override fun update(dt: Float) {
        // Records which side of destX the actor is on before this step's movement and easing, for
        // the crossing check below.
        val dir0 = sign(owner.actor.worldX - destX)
        moveUntil(dt) { isStopped(this) }
        if (!exact) return

        // coef = exp(-dt·6·norm²), where norm is stop progress from 0 to 1. Example: dt 0.016 at
        // norm 0.5 gives ≈ 0.976 of the gap kept, and at norm 0 there is no pull.
        val k = 6f
        val norm = if (::trackStop.isInitialized) (trackStop.trackTime / trackStop.trackDuration).coerceIn(0f, 1f) else 1f
        val coef = exp(-dt * (k * norm * norm))
        owner.actor.worldX = destX + (owner.actor.worldX - destX) * coef
        owner.movementController.velocity.data[0] *= coef
        // Crossing destX within one step snaps onto it and zeros the velocity.
        if (dir0 != sign(owner.actor.worldX - destX)) {
            owner.actor.worldX = destX
            val velocity = owner.movementController.velocity
            velocity.data[0] = 0f
            velocity.data[1] = 0f
            velocity.data[2] = 0f
        }
    }

    private fun stopAnimationNames(): Array<String> {
        return arrayOf(
            owner.actor.defaultAnimation + "/stop",
            owner.actor.defaultAnimation + "/end",
            owner.actor.defaultAnimation + "/end_left",
            owner.actor.defaultAnimation + "/end_right",
            owner.actor.defaultAnimation + "/" + owner.actor.defaultAnimation + "_stop",
            owner.actor.defaultAnimation + "/" + owner.actor.defaultAnimation + "_finish"
        )
    }

    private fun isStopped(cmd: StopMoveCommand): Boolean {
        val e = cmd.owner.actor.trackEntries[0]
        // A missing entry counts as stopped; for an exact stop, a finished entry also has to be
        // within 1 unit of destX, and once stopped the actor is snapped there.
        var stopped = if (e == null) true else e.isComplete
        // Candidates are listed in order of preference; start uses the first one that exists.
        if (e != null && stopped && cmd.exact) stopped = abs(cmd.owner.actor.worldX - cmd.destX) < 1f
        if (stopped && cmd.exact) {
            cmd.owner.actor.worldX = cmd.destX
            val velocity = cmd.owner.movementController.velocity
            velocity.data[0] = 0f
            velocity.data[1] = 0f
            velocity.data[2] = 0f
        }
        return stopped
    }

}
