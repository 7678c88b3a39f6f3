// Stand-in for the host's main thread: work posted with a delay runs on the frame at which the
// simulated time reaches it.
package common

import timer.Ticker

object Threads {
    private val mainThread = MainThread()

    fun getMainThread(): MainThread? = mainThread

    class MainThread {
        private val due = ArrayList<Pair<Long, () -> Unit>>()

        fun executeLater(work: () -> Unit, delayMs: Long) {
            due.add(Pair(Ticker.now + delayMs, work))
        }

        /** Runs the work that has come due (the host's frame loop calls it). */
        fun runDue() {
            val now = Ticker.now
            val ready = due.filter { it.first <= now }
            due.removeAll(ready)
            for (r in ready) r.second()
        }
    }
}
