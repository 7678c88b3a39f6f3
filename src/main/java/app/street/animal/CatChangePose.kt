/*
 * Moves the cat from its current pose to a target pose by queuing transition animations and then a
 * callback that records the new pose. Poses are compared by order, and the steps go up through
 * standing, sitting, lying and lying on the back, or come back down the same way. The command
 * completes at once, and the inserted commands carry out the change.
 */
package app.street.animal

import app.action.ActorCommand
import app.action.CallbackCommand
import app.action.PlayAnimationAction
import poses.Pose
import scripting.Script

class CatChangePose(private val targetPose: Pose) : ActorCommand() {
    val cat: CatActor
        get() = owner.actor as CatActor

    override fun describe(): String {
        return "CatChangePose"
    }

    override fun start() {
        val current = cat.pose
        // Already in the target pose: completes without queuing anything.
        if (current == targetPose) {
            complete()
            return
        }
        val startCommands = mutableListOf<ActorCommand>()
        // Going up, e.g. STAND to LIE_BACK queues sit/start, sit_to_rest and rest_to_back, while
        // SIT to LIE queues only sit_to_rest.
        if(current < targetPose) {
            if(current == Pose.STAND) {
                startCommands.add(PlayAnimationAction("sit/start"))
            }
            if(current <= Pose.SIT && targetPose >= Pose.LIE) {
                startCommands.add(PlayAnimationAction("lie/rest/sit_to_rest"))
            }
            if(current <= Pose.LIE && targetPose == Pose.LIE_BACK) {
                startCommands.add(PlayAnimationAction("lie/back/rest_to_back"))
            }
        } else
        if(current > targetPose) {
            // Going down mirrors the climb, e.g. LIE_BACK to SIT queues back_to_rest and
            // rest_to_sit but not sit/end.
            if(current == Pose.LIE_BACK && targetPose <= Pose.LIE) {
                startCommands.add(PlayAnimationAction("lie/back/back_to_rest"))
            }
            if(current >= Pose.LIE && targetPose <= Pose.SIT) {
                startCommands.add(PlayAnimationAction("lie/rest/rest_to_sit"))
            }
            if(current >= Pose.SIT && targetPose == Pose.STAND) {
                startCommands.add(PlayAnimationAction("sit/end"))
            }
        }
        // Queued last, so cat.pose changes only after the transition animations have played.
        startCommands.add(CallbackCommand(::applyPose))
        // Index 0 makes these run before any commands already in the queue.
        owner.commandQueue.insertCommands(0, startCommands)
        complete()
    }

    private fun applyPose(it: Script) {
        cat.pose = targetPose
    }
}
