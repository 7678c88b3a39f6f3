package people

/**
 * What a man does for a while: started, it takes him over (onStart) and is activated; it is
 * updated every frame while it runs, and stops (onStop), letting him go, when it finishes or is
 * cancelled.
 */
abstract class ManBehavior(val man: Man) {
    val actor: Man get() = man
    var isCancelled = false
        private set
    private var running = false

    fun isRunning() = running

    fun start() {
        running = !isCancelled
        onStart()
        if (running) onActivate()
    }

    /** One frame: [dt] in milliseconds. */
    fun tick(dt: Long) {
        if (running) onUpdate(dt)
    }

    fun finish() = stop(false)

    fun cancel() {
        isCancelled = true
        stop(true)
    }

    private fun stop(cancelled: Boolean) {
        if (!running) return
        running = false
        man.setControlled(false)
        onStop(cancelled)
    }

    open fun onStart() {}

    open fun onActivate() {}

    open fun onUpdate(timeDelta: Long) {}

    open fun onStop(flag: Boolean) {}
}
