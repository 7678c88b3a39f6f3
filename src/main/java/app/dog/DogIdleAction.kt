/*
 * Keeps the dog idle without inertia, with debug logging on. Each start stops its movement, places
 * it at node 5 facing direction 2, and queues a wait, an exact stopping go command and a final
 * idle.
 */
package app.dog

class DogIdleAction : DogBehavior {

    constructor(actor: app.ixritix.IxriTix) : super(actor) {
        debugLogging = true
        movementController.inertiaMode = app.ixritix.IxriTix.InertiaMode.NO_INERTIA
    }

    private fun playIdleSequence() {
        setPositionToNode(5)
        direction = 2
        enqueueCommand(app.action.IdleBehavior(500))
        val goCommand = app.action.GoCommand(1, geom.Vector2())
        goCommand.setStop(true)
        goCommand.setExact(true)
        enqueueCommand(goCommand)
        enqueueCommand(app.action.IdleBehavior(0))
    }

    override fun onDeactivate() {
    }

    override fun onStart() {
        stopMovement()
        playIdleSequence()
    }

    override fun onTick() {
    }
}
