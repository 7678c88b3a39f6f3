package app.time

import common.Threads
import rs.core.event.EventSignal

/**
 * Ticks [repeatCount] times (0: without end), [delay] ms apart, on the main thread's simulated
 * time, dispatching [onTick] each time. [stop] drops the tick under way; [reset] also clears the
 * count, and [start] begins a full delay again.
 */
class Timer(delay: Int, private val repeatCount: Int) {
    val onTick = EventSignal<Timer>()
    private var delay = delay.toLong()
    private var count = 0
    private var running = false

    /** Which start a pending tick belongs to: a tick of an earlier start is dropped. */
    private var run = 0

    fun setDelay(delay: Long) {
        this.delay = delay
    }

    fun start() {
        // A second start while running would begin a second chain of ticks.
        if (running) return
        running = true
        schedule()
    }

    fun stop() {
        running = false
        run++
    }

    fun reset() {
        stop()
        count = 0
    }

    private fun schedule() {
        val id = run
        // Without a main thread nothing is scheduled and the timer never ticks.
        Threads.getMainThread()?.executeLater({
            if (id == run) {
                count++
                if (repeatCount != 0 && count >= repeatCount) stop() else schedule()
                onTick.dispatch(this)
            }
        }, delay)
    }
}
