/*
 * Keeps the cow standing at node 5 facing direction 2: doInit stops movement and queues two go
 * commands and a 10 s delay, and with repeat on, the same setup runs again each time the queue
 * empties, so selectNextCommands adds nothing.
 */
package cow.behavior

import app.action.DelayCommand
import app.action.GoCommand
import app.ixritix.IxriTix
import geom.Vector2

class CowIdleScript(owner: IxriTix) : CowBehavior(owner) {
    override fun doInit() {
        stopMovement()
        setupIdleActions()
    }

    init {
        setRepeat(true)
    }

    override fun selectNextCommands() {

    }

    private fun setupIdleActions() {
        setPositionToNode(5)
        direction = 2

        val stayGo = GoCommand(1, Vector2())
        stayGo.setStop(true)
        stayGo.setWaitCycle(true)
        enqueueCommand(stayGo)

        val standGo = GoCommand(21, Vector2())
        enqueueCommand(standGo)

        val wait = DelayCommand(10000)
        enqueueCommand(wait)
    }

    override fun doDispose() {

    }
}
