package app.action

/**
 * Ends the owner script.
 */
class StopCommand : ActorCommand() {
    override fun describe() = "stop"

    override fun start2() {
        complete()
        owner.finish()
    }
}
