// Stand-in for the host's frame ticker (timer.Ticker): simulated time advanced by the frame loop.
package timer

class Ticker {
    /** The actors this ticker was handed to; the host's frame loop ticks them. */
    val actors = ArrayList<Any>()

    /** Simulated milliseconds since the run began. */
    var time = 0L
        private set

    init {
        // A new landscape's ticker starts the simulated clock again (tests run one village after
        // another in the same process).
        now = time
    }

    fun advance(dt: Long) {
        time += dt
        now = time
    }

    /** A delay measured on the simulated clock. */
    class Timeout(private val delayMs: Long) {
        private val startMs = now

        fun isExpired(): Boolean = now - startMs >= delayMs

        fun elapsedMs(): Long = now - startMs
    }

    companion object {
        /** The current simulated time of the running landscape. */
        var now = 0L
            private set
    }
}
