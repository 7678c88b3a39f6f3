/*
 * Sets the owner's busy flag when the command starts and completes at once.
 */
package app.action

class SetBusyCommand(private val busy: Boolean) : ActorCommand() {
    override fun describe() = "setBusy($busy)"

    override fun start() {
        owner.isBusy = busy
        complete()
    }
}
