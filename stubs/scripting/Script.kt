// Stand-in for the host's script runner (scripting.Script): start, per-frame update with the
// elapsed milliseconds, sub-scripts, pause and resume, finish and cancel with their callbacks and
// success flag.
package scripting

import rs.core.event.EventSignal

open class Script {
    var parentScript: Script? = null
    var isStarted = false
        private set
    var isRunning = false
        private set
    var isFinished = false
        private set
    open val finished get() = isFinished
    var isCancelled = false
        private set
    var isSuccess = false
        private set

    /** A paused script is not updated until it resumes. */
    var isPaused = false

    /** Called once the script has ended by itself (not when cancelled), after it is marked finished. */
    var onDone: ((Script) -> Unit)? = null

    /** Dispatched once, when the script ends. */
    val onFinish = EventSignal<Event>()
    val onFinishSignal = EventSignal<ScriptEvent>()

    /** Dispatched when the script starts. */
    val onStart = EventSignal<Event>()
    private val finishCallbacks = ArrayList<(Script) -> Unit>()
    private val subScripts = ArrayList<Script>()

    open class Event(val script: Script, val type: String)

    class ScriptEvent(script: Script, type: String) : Event(script, type)

    /** Runs another script as its body and ends with it. */
    open class Ref(val script: Script) : Script() {
        override fun doStart() {
            runScript(script)
        }

        override fun onSubScriptFinish(subScript: Script) {
            super.onSubScriptFinish(subScript)
            if (subScript == script) finish(subScript.isSuccess)
        }

        override fun onFinish() {
            if (!script.isFinished) script.cancel()
        }
    }

    fun start() {
        if (isStarted) return
        isStarted = true
        isRunning = true
        onStart.dispatch(Event(this, "start"))
        onStart()
        if (isRunning) onRun()
        if (isRunning) doStart()
    }

    /** One frame: [dt] is in milliseconds. */
    fun tick(dt: Long) {
        if (!isRunning || isPaused) return
        onUpdate(dt)
    }

    fun resume() {
        isPaused = false
    }

    open fun onStart() {}

    open fun onRun() {}

    open fun doStart() {}

    open fun onUpdate(dt: Long) {
        for (s in subScripts.toList()) s.tick(dt)
    }

    open fun onFinish() {}

    fun onFinish(callback: (Script) -> Unit) {
        if (isFinished) callback(this) else finishCallbacks.add(callback)
    }

    open fun onSubScriptFinish(subScript: Script) {
        subScripts.remove(subScript)
    }

    /** Starts [script] as a sub-script: it is updated with this one and reports its end here. */
    open fun runScript(script: Script) {
        host.Trace.line("script: ${javaClass.simpleName} starts ${script.javaClass.simpleName}")
        script.parentScript = this
        subScripts.add(script)
        script.start()
    }

    private var finishing = false

    /**
     * Ends the script: its hooks and listeners run first (the actor learns of the end while the
     * script is not yet marked finished), then it is finished.
     */
    open fun finish(success: Boolean = true) {
        if (isFinished || finishing) return
        finishing = true
        isRunning = false
        isSuccess = success
        host.Trace.line("script: ${javaClass.simpleName} ends" + if (isCancelled) " (cancelled)" else if (success) "" else " (failed)")
        for (s in subScripts.toList()) s.cancel()
        onFinish()
        for (c in finishCallbacks.toList()) c(this)
        finishCallbacks.clear()
        onFinish.dispatch(Event(this, "finish"))
        onFinishSignal.dispatch(ScriptEvent(this, "finish"))
        isFinished = true
        parentScript?.onSubScriptFinish(this)
        if (!isCancelled) onDone?.invoke(this)
    }

    open fun cancel() {
        if (isFinished || finishing) return
        isCancelled = true
        finish(false)
    }
}
