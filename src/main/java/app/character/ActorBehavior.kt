package app.character

import scripting.Script
import app.ixritix.IxriTix

abstract class ActorBehavior : WalkPlan() {
    protected open fun canRun(): Boolean = true

    protected abstract fun buildTask(ixriTix: IxriTix): Script

    /**
     * Callers check the canRun hook only through this method.
     */
    fun isEnabled(): Boolean = canRun()

    /**
     * isEnabled under the property names its callers read: the animal scripts (isEnabled) and
     * grandpa's fetch scene (isIdle, asked of the dog's plan in the same null-or-runnable test).
     */
    @get:JvmName("isEnabledValue")
    val isEnabled: Boolean
        get() = canRun()

    val isIdle: Boolean
        get() = canRun()

    fun createDrawTask(ixriTix: IxriTix): Script = buildTask(ixriTix)
}
