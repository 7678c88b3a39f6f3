// Stand-in for the host: the run's trace, one line per event, stamped with the simulated time.
package host

import timer.Ticker

object Trace {
    var enabled = true

    fun line(text: String) {
        if (enabled) println("%8.2f  %s".format(Ticker.now / 1000.0, text))
    }
}
