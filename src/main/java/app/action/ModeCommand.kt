package app.action

class ModeCommand(private val mode: String) : ActorCommand() {
    override fun describe() = "setMode($mode)"

    override fun start() {
        owner.actor.isVisible = true
        when (mode) {
            "walk" -> owner.switchToWalk()
            "run" -> owner.switchToRun()
            else -> owner.actor.playAnimation(mode)
        }
        // Completes inside start, so the mode switch never spans more than one step.
        complete()
    }
}
