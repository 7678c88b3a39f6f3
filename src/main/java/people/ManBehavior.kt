package people

/**
 * What a man does for a while: started, it takes him over (onStart) and is activated; it is
 * updated every frame while it runs, and stops (onStop), letting him go, when it finishes or is
 * cancelled.
 */
abstract class ManBehavior(val man: Man) {
    var isCancelled = false
        private set
    var isRunning = false
        private set

    fun start() {
        // A behaviour cancelled before it starts still gets onStart, but it is never activated or
        // updated.
        isRunning = !isCancelled
        onStart()
        if (isRunning) onActivate()
    }

    /** One frame: [dt] in milliseconds. */
    fun tick(dt: Long) {
        if (isRunning) onUpdate(dt)
    }

    fun finish() = stop(false)

    fun cancel() {
        isCancelled = true
        stop(true)
    }

    private fun stop(cancelled: Boolean) {
        // Stopping twice, or before start, does nothing, so onStop runs at most once.
        if (!isRunning) return
        isRunning = false
        // He is let go before onStop, whether the behaviour finished or was cancelled.
        man.isControlled = false
        onStop(cancelled)
    }

    open fun onStart() {}

    open fun onActivate() {}

    open fun onUpdate(timeDelta: Long) {}

    open fun onStop(flag: Boolean) {}
}
