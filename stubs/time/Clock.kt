// Stand-in for the host's clock (time.Clock): the wall time of the simulation in epoch
// milliseconds; it starts at the host's start time and advances with simulated frames.
package time

import timer.Ticker

object Clock {
    /** Epoch milliseconds at simulated time zero. */
    var origin = System.currentTimeMillis()

    fun now(): Long = origin + Ticker.now
}
