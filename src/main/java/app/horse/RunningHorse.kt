/*
 * Runs the horse from node 24 to node 21 in run mode, facing direction 2, with debug logging on.
 * Its prepare and exit-cleanup hooks are overridden with empty bodies.
 */
package app.horse

import app.action.GoCommand
import app.action.ModeCommand
import app.ixritix.IxriTix
import geom.Vector2

class RunningHorse(
        actor: IxriTix) : AbstractHorse(actor) {
    init {
        debugLogging = true
    }
    
    private fun addRunBehaviour() {
        setPositionToNode(24)
        direction = 2
        enqueueCommand(ModeCommand("run"))
        enqueueCommand(GoCommand(21, Vector2()))
    }
    
    override fun onPrepare() {
    }
    
    override fun onStart() {
        stopMovement()
        addRunBehaviour()
    }
    
    override fun onExitCleanup() {
    }
}
