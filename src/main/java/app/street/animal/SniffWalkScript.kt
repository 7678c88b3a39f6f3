package app.street.animal

import app.character.WalkScript
import app.ixritix.IxriTix

/**
 * A walk that ends with the cat sniffing along the ground.
 */
class SniffWalkScript(actor: IxriTix) : WalkScript(actor) {

    /**
     * The sniff is queued as the walk's cleanup, so it plays after the walk itself.
     */
    override fun onExitCleanup() {
        enqueuePlayAnimation("walk/tracks/sniff")
    }
}
