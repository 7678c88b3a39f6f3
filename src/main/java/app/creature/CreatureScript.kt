package app.creature

import scripting.Script

/** A script that runs a [creature]: its sub-scripts tick with it, then [doTick]. */
open class CreatureScript(val creature: Creature) : Script() {
    override fun onUpdate(dt: Long) {
        super.onUpdate(dt)
        // Sub-scripts update first; doTick is skipped once the script is no longer running, as
        // when that update finished it.
        if (isRunning) doTick(dt)
    }

    open fun doTick(deltaMs: Long) {}

    override fun onFinish() = doFinish()

    open fun doFinish() {}
}
