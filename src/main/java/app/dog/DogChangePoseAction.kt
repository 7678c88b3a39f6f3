/*
 * Plays the animations that take the dog from its current pose to a target pose, then records the
 * new pose. start() compares poses with Pose's ordering, in which a larger pose means lying down
 * further, and follows one branch for lying down further and another for getting up. It queues one
 * clip per step and tracks the pose reached so far in currentPose. The clips and the final pose
 * update go to the front of the owner's command queue, and this command then completes at once, so
 * the queued steps run next.
 */
package app.dog

import app.action.ActorCommand
import app.action.CallbackCommand
import app.action.PlayAnimationAction
import poses.Pose

class DogChangePoseAction(private val targetPose: Pose) : app.action.ActorCommand() {

    override fun describe(): String {
        return "DogChangePose"
    }

    override fun start() {
        val pose = dog.pose
        // Already in the target pose: nothing is queued and the command finishes at once.
        if (pose === targetPose) {
            complete()
            return
        }
        var currentPose = pose
        val actions = mutableListOf<ActorCommand>()

        // Case 1: Moving UP (more lying down)
        if (pose < targetPose) {
            // Stand -> Sit/Lie/LiePaws
            if (currentPose === Pose.STAND) {
                // From STAND, each lying pose has its own start clip, so STAND to LIE plays only
                // lie/start; any other target takes sit/start.
                when (targetPose) {
                    Pose.LIE_ON_PAWS -> {
                        actions.add(PlayAnimationAction("lie/on_paws/start"))
                        currentPose = Pose.LIE_ON_PAWS
                    }
                    Pose.LIE -> {
                        actions.add(PlayAnimationAction("lie/start"))
                        currentPose = Pose.LIE
                    }
                    else -> {
                        actions.add(PlayAnimationAction("sit/start"))
                        currentPose = Pose.SIT
                    }
                }
            }

            // Sit -> Lie/LiePaws
            if (currentPose <= Pose.SIT) {
                // Also reached right after sit/start; for example, SIT to LIE_ON_PAWS plays only
                // lie/on_paws/sit_start.
                if (targetPose === Pose.LIE_ON_PAWS) {
                    actions.add(PlayAnimationAction("lie/on_paws/sit_start"))
                    currentPose = Pose.LIE_ON_PAWS
                } else if (targetPose === Pose.LIE) {
                    actions.add(PlayAnimationAction("lie/sit_to_default"))
                    currentPose = Pose.LIE
                }
            }

            // Lie -> LiePaws
            if (currentPose === Pose.LIE && targetPose === Pose.LIE_ON_PAWS) {
                // currentPose is not advanced here because no later step in this branch reads it.
                actions.add(PlayAnimationAction("lie/default_to_on_paws"))
            }
        } else { // Moving DOWN (less lying down)
            // LiePaws -> Lie
            if (currentPose === Pose.LIE_ON_PAWS && targetPose === Pose.LIE) {
                // For example, LIE_ON_PAWS to SIT skips this step and plays lie/on_paws/sit_end.
                actions.add(PlayAnimationAction("lie/on_paws_to_default"))
                currentPose = Pose.LIE
            }

            // Lie -> Sit
            if (targetPose === Pose.SIT) {
                if (currentPose === Pose.LIE_ON_PAWS) {
                    actions.add(PlayAnimationAction("lie/on_paws/sit_end"))
                } else if (currentPose === Pose.LIE) {
                    actions.add(PlayAnimationAction("lie/default_to_sit"))
                }
                currentPose = Pose.SIT
            }

            // Sit -> Stand
            if (targetPose === Pose.STAND) {
                // Standing up uses a single end clip for the pose reached, so LIE_ON_PAWS to STAND
                // plays only lie/on_paws/end.
                when (currentPose) {
                    Pose.LIE_ON_PAWS -> actions.add(PlayAnimationAction("lie/on_paws/end"))
                    Pose.LIE -> actions.add(PlayAnimationAction("lie/end"))
                    else -> actions.add(PlayAnimationAction("sit/end"))
                }
            }
        }

        // The pose is written as the last queued step, so it changes only after every clip has
        // played.
        actions.add(CallbackCommand { dog.pose = targetPose })

        // Insert all actions at the front of the queue
        owner.commandQueue.insertCommands(0, actions)

        complete()
    }

    /**
     * Throws ClassCastException if the owner's actor is not a DogActor.
     */
    val dog: DogActor
        get() = owner.actor as DogActor
}
