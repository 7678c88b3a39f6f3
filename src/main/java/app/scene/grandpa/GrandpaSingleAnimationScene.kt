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
        /** Animations that enable the random head movement in [getHeadDelay] and [onRun]. */
        private val idleAnimations: List<String> = listOf("sleigh/idle")
    }

    override fun getHeadDelay(headAnim: String): Float =
        if (animation == idleAnimations[0]) {
            // With "sleigh/idle", the head tracks wait a random 7 to 14 s and other tracks wait 1
            // s.
            if (headAnim == HandTracks.getNames()[1] || headAnim == "head") {
                val randomTracking = MathUtil.randomBetween(7f, 14f)
                randomTracking
            } else {
                1f
            }
        } else {
            super.getHeadDelay(headAnim)
        }

    override fun onRun() {
        // Only the sleigh's idle loops: the horse ends the scene when the ride is over. Any other
        // animation plays once and hands grandpa back to his own life.
        enqueueCommand(
            PlayAnimationAction(animation, false, animation == idleAnimations[0])
        )
        enqueueCommand(FinishBehavior())
        if (animation == idleAnimations[0]) {
            // The random forward head movement applies only with "sleigh/idle".
            human.setHeadVariation(HeadVariation.RANDOM_FORWARD)
        }
        stopMovement()
        // On the sleigh grandpa is drawn in the vehicle's slot, so his display actor is hidden
        // while "sleigh/idle" plays; other animations show him where he stands.
        displayActor.visible = animation != idleAnimations[0]
        super.onRun()
    }
}
