package app.action

class ModeCommand(private val mode: String) : ActorCommand() {
    override val describe = "setMode($mode)"

    override fun start2() {
        owner.view.isVisible = true
        when (mode) {
            "walk" -> owner.startWalking()
            "run" -> owner.startRunning()
            else -> owner.actor.playAnimation(mode)
        }
        // Completes inside start2, so the mode switch never spans more than one step.
        complete()
    }
}
