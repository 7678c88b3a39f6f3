/*
 * Defines a behavior aimed at node 2 on fixed side 1. Its task queues three commands in order:
 * door waiting, the human's home-in action, then a gone command.
 */
package app.character

import app.action.GoneBehavior
import app.action.WaitDoorBehavior
import app.behavior.HeadTrackingActor as Human
import app.behavior.ScriptHuman
import app.ixritix.IxriTix

internal class GoHouseBehavior : ActorBehavior() {
    init {
        this.targetId = 2
        this.fixedSide = 1
    }

    override fun buildTask(ixriTix: IxriTix): ScriptHuman = GoHouseTask(ixriTix)

    /**
     * The cast throws ClassCastException unless the actor is a HeadTrackingActor.
     */
    private class GoHouseTask(ixriTix: IxriTix) : ScriptHuman("goHouse", ixriTix as Human) {
        override fun doStart() {
            enqueueCommand(WaitDoorBehavior())
            enqueueCommand(checkNotNull(human.createHomeInAction()))
            enqueueCommand(GoneBehavior())
        }
    }
}
