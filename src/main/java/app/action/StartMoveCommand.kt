/*
 * Makes the actor visible and optionally switches to run. It then plays the default gait's
 * non-looping start animation on track 0 and keeps moving until that track finishes.
 */
package app.action

import app.ixritix.AnimParams

class StartMoveCommand(private val run: Boolean = false) : ActorCommand() {
    override fun describe() = "startMove(run=$run)"

    override fun start() {
        owner.actor.isVisible = true
        if(run) owner.switchToRun()
        owner.trackManager.playOnTrack(0, AnimParams(owner.actor.defaultAnimation + "/start", loop = false))
    }

    override fun update(dt: Float) {
        waitTrackThen(0, dt)
    }
}
