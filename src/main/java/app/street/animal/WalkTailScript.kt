/*
 * Walk at 0.9 speed that plays the tail track clip on exit cleanup.
 */
package app.street.animal

import app.character.WalkScript
import app.ixritix.IxriTix

class WalkTailScript(actor: IxriTix) : WalkScript(actor) {

    override fun onEnter() {
        setWalkSpeed(0.9f)
    }

    override fun onExitCleanup() {
        enqueuePlayAnimation("walk/tracks/tail")
    }
}
