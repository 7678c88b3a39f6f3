package app.action

class ModeCommand(private val mode: String) : ActorCommand() {
    override fun describe() = "setMode($mode)"

    override fun start() {
        owner.view.isVisible = true
        when (mode) {
            "walk" -> owner.startWalking()
            "run" -> owner.startRunning()
            else -> owner.actor.playAnimation(mode)
        }
        // Completes inside start, so the mode switch never spans more than one step.
        complete()
    }
}
