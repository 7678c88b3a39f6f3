/*
 * A dog script that places the dog at node 24's z and 40 left of the container-local x of the
 * origin. After runDelay it switches to run mode and moves to node 22 with inertia turned off.
 * Exit cleanup queues nothing.
 */
package app.dog

import app.action.ModeCommand
import app.action.MoveAction
import app.ixritix.IxriTix
import geom.Vector2

class RunInDogScript(actor: IxriTix, private val runDelay: Long)
    : DogBehavior(actor)
{
    override fun onEnter() {
        stopMovement()
        val point = Vector2(0f, 0f)
        val skinNode = nodes.getNode(24)
        val worldEnd = skinNode.position
        actor.worldZ = worldEnd.data[1]
        actor.screenX = container.globalToLocal(point, point).data[0] - 40f
        direction = 2
        enqueueDelay(runDelay)
        enqueueCommand(ModeCommand("run"))
        enqueueCommand(MoveAction(22, MoveAction.MoveMode.MOVE))
        movementController.inertiaMode = IxriTix.InertiaMode.NO_INERTIA
    }

    override fun onExitCleanup() {
    }
}
