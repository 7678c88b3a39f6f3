// Stand-in for the host's delay task: finishes once its delay has passed on the simulated clock
// (the host's frame loop polls it).
package rs.core.task

import timer.Ticker

class DelayTask(private val delayMs: Long) : Task() {
    private var due = 0L

    override fun doStart() {
        due = Ticker.now + delayMs
        pending.add(this)
    }

    companion object {
        private val pending = ArrayList<DelayTask>()

        /** Finishes the delays that have come due (the host's frame loop calls it). */
        fun runDue() {
            val ready = pending.filter { it.due <= Ticker.now }
            pending.removeAll(ready)
            for (t in ready) t.done()
        }
    }
}
