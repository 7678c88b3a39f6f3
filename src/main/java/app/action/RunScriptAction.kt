package app.action

import app.character.ActorScript as ActorBehavior
import scripting.Script

class RunScriptAction(private val script: Script, private val onFinished: ((ActorBehavior) -> Unit)?) : ActorCommand() {
    override fun describe(): String {
        return label
    }
    override fun start() {
        // The listener calls the finish callback with this command's behavior on any script event
        // before completing.
        script.onFinish.add { event -> handleScriptEvent(this, event) }
        owner.runScript(script)
    }
    private val label = "runScript"

    /** The script this command runs (the pair scenes look for the script an actor runs now). */
    fun runningScript() = script
    private fun handleScriptEvent(action: RunScriptAction, event: Script.Event) {
        if (onFinished != null) {
            onFinished(action.owner)
        }
        // A disposed behavior is not completed, though the finish callback has already run.
        if (action.owner.disposed) {
            return
        }

        action.complete()
    }
}
