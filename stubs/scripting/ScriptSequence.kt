// Stand-in for the host's script sequence (scripting): runs the scripts appended to it one after
// another as its sub-scripts and ends after the last; cancelling one cancels the sequence.
package scripting

class ScriptSequence : Script() {
    private val scripts = ArrayList<Script>()

    fun append(script: Script) {
        scripts.add(script)
    }

    override fun doStart() = next()

    private fun next() {
        if (scripts.isEmpty()) finish() else runScript(scripts.removeAt(0))
    }

    override fun onSubScriptFinish(subScript: Script) {
        super.onSubScriptFinish(subScript)
        if (!isRunning) return
        if (subScript.isCancelled) cancel() else next()
    }
}
