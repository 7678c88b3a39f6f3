package app.street.animal

import app.action.FinishBehavior
import app.ixritix.IxriTix

/**
 * The cat at the tree (node 8) climbs up into it, shaking it. While it is up there the
 * "tree_shake" event stays in the queue, so no other shake is planned.
 */
class TreeShakeScript(actor: IxriTix) : CatScript(actor) {

    override fun onEnter() {
        // Posted before the climb, so no other shake is planned while the cat is up.
        scriptQueue.post(TypedScript("tree_shake"))
        enqueuePlayAnimation("scene/tree/up_catch_bird")
    }

    override fun onExitCleanup() {
        // After the climb the behaviour ends; onFinish then removes the event.
        enqueueCommand(FinishBehavior())
    }

    override fun onFinish() {
        super.onFinish()
        scriptQueue.remove("tree_shake")
    }
}
