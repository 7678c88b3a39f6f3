/*
 * A behavior with no steps. Its task queues a FinishBehavior on the owning script and then
 * finishes itself at once.
 */
package app.character

import app.action.FinishBehavior
import scripting.Script
import app.ixritix.IxriTix

internal class WanderBehavior(private val script: ActorScript) : ActorBehavior() {
    init {
        steps = emptyArray<WalkPlan.Step>()
    }

    override fun buildTask(ixriTix: IxriTix): Script = object : Script() {
        override fun doStart() {
            script.enqueueCommand(FinishBehavior())
            finish()
        }
    }
}
