/*
 * Puts the cat 120 left of node 8, facing direction 2, and starts the up-and-catch-bird tree clip
 * part way through. Exit cleanup queues nothing.
 */
package app.street.animal

import app.ixritix.AnimParams
import app.ixritix.IxriTix

class TreeCatchBirdScript(actor: IxriTix) : CatScript(actor) {

    init {
        debugLogging = true
    }

    override fun onEnter() {
        stopMovement()
        val d = nodes.getNode(8).position
        actor.worldX = d.data[0] - 120
        actor.worldZ = d.data[1]
        actor.direction = 2;
        direction = 2
        actor.isVisible = true
        // 120 / 30 = 4, so the clip starts 4 seconds in. checkNotNull throws if no track entry
        // comes back.
        checkNotNull(trackManager.playOnTrack(0, AnimParams("scene/tree/up_catch_bird", false, false))).trackTime = 120 / 30f
    }

    override fun onExitCleanup() {
    }
}
