package app.action

/**
 * Ends the owner script; the queue stays on this command, since nothing follows the end.
 */
class StopCommand : ActorCommand() {
    override fun describe() = "stop"

    override fun start() {
        owner.finish()
    }
}
