// Stand-in for the host's script group: its scripts run one after another, and the group ends
// with the last (or with the first that fails).
package scripting

class ScriptGroup : Script() {
    private val scripts = ArrayList<Script>()
    private var next = 0

    fun add(script: Script) {
        scripts.add(script)
    }

    override fun doStart() = runNext()

    private fun runNext() {
        if (next == scripts.size) finish() else runScript(scripts[next++])
    }

    override fun onSubScriptFinish(subScript: Script) {
        super.onSubScriptFinish(subScript)
        if (!isRunning) return
        if (subScript.isSuccess) runNext() else finish(false)
    }
}
