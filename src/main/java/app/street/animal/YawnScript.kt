/*
 * Places the cat offset from node 23, facing direction 1, then queues the profile yawn clip on
 * exit cleanup.
 */
package app.street.animal

import app.action.PlayAnimationAction
import app.ixritix.IxriTix

class YawnScript(actor: IxriTix) : CatScript(actor) {

    init {
        debugLogging = true
    }

    override fun onEnter() {
        stopMovement()
        val d = nodes.getNode(23).position
        actor.worldX = d.data[0] - 100
        actor.worldZ = d.data[1] + 300
        actor.direction = 1;
        // Copied from the actor, so the script's direction matches the one just set.
        direction = actor.direction
        actor.isVisible = true
    }

    override fun onExitCleanup() {
        enqueueCommand(PlayAnimationAction("idle/yawns_in_profile", true))
    }
}
