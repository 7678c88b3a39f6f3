/*
 * Sends grandma to node 8 and then to random nodes from a fixed list, until more than 60 elapsed
 * units have passed, after which she walks home.
 */
package app.grandma

import app.action.FinishBehavior
import app.action.RouteToNodeAction
import app.action.WaitDoorBehavior
import app.ixritix.IxriTix

class GrandmaWander(actor: Grandma) : GrandmaBehavior("grandma_wander", actor) {

    companion object

    private val wanderTargets = arrayOf(15, 11, 34, 8, 5, 1, 18, 9)

    override fun beginScript() {
        // Flag 1 means she only stops where she is; without it she first spawns via home-out 1.
        if (hasFlag(1)) {
            stopMovement()
        } else {
            addHomeOutSpawn(1)
        }
        enqueueCommand(RouteToNodeAction(8))
        super.beginScript()
    }

    override fun onExitCleanup() {
        // Example: at 45 she picks another node; at 61 she goes through node 2, the door and
        // home-in, then finishes.
        if (elapsed > 60f) {
            enqueueCommand(RouteToNodeAction(2))
            enqueueCommand(WaitDoorBehavior())
            enqueueCommand(homeInAction())
            enqueueCommand(FinishBehavior())
        } else {
            // Pick another wander target
            enqueueCommand(RouteToNodeAction(wanderTargets.random()))
        }
    }
}
