package app.scene.grandpa

import app.action.FinishBehavior
import app.action.PlayAnimationAction
import app.behavior.HeadTrackingActor.HeadVariation
import app.ixritix.IxriTix
import app.tracks.HandTracks
import app.util.MathUtil

/**
 * Grandpa scene that plays a single [animation].
 *
 * If that animation is `"sleigh/idle"`, Grandpa's head moves randomly forward and the
 * head delays for the head animations are randomized.
 */
class GrandpaSingleAnimationScene(actor: IxriTix, private val animation: String) :
    GrandpaBase("grandpa_single_animation", actor) {

    companion object {
        /** Animations that enable the random head movement in [randomHeadDelay] and [onRun]. */
        private val idleAnimations: List<String> = listOf("sleigh/idle")
    }

    override fun randomHeadDelay(headAnim: String): Float =
        if (animation == idleAnimations[0]) {
            // With "sleigh/idle", the head tracks wait a random 7 to 14 s and other tracks wait 1
            // s.
            if (headAnim == HandTracks.forwardHeads[1] || headAnim == "head") {
                MathUtil.random(7f, 14f)
            } else {
                1f
            }
        } else {
            super.randomHeadDelay(headAnim)
        }

    override fun onRun() {
        // Off the sleigh, grandpa comes out of the house for the animation and goes in again.
        val onSleigh = animation == idleAnimations[0]
        if (!onSleigh) addHomeOutSpawn()
        enqueueCommand(
            PlayAnimationAction(animation, false, onSleigh)
        )
        if (!onSleigh) {
            enqueueCommand(homeInAction())
            enqueueCommand(FinishBehavior())
        }
        if (animation == idleAnimations[0]) {
            // The random forward head movement applies only with "sleigh/idle".
            human.setHeadVariation(HeadVariation.RANDOM_FORWARD)
        }
        stopMovement()
        // The display actor is hidden while this scene plays its single animation.
        actor.isVisible = false
        super.onRun()
    }
}
