/*
 * Calls the given function with the owner script when the command starts, then completes at once.
 */
package app.action

import app.character.ActorScript

class CallbackCommand(private val callback: (ActorScript) -> Unit) : ActorCommand() {
    override fun describe() = "callback"

    override fun start() {
        callback(owner)
        complete()
    }
}
