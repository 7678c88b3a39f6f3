package app.character

import scripting.Script
import app.ixritix.IxriTix

abstract class ActorBehavior : WalkPlan() {
    protected open fun canRun(): Boolean = true

    protected abstract fun buildTask(ixriTix: IxriTix): Script

    /**
     * Callers check the canRun hook only through this property.
     */
    val isEnabled: Boolean
        get() = canRun()

    fun createDrawTask(ixriTix: IxriTix): Script = buildTask(ixriTix)
}
