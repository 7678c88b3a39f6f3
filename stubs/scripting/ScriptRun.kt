// Stand-in for the host's wait script (scripting.ScriptRun): it finishes once its delay has passed
// on the host's simulated time.
package scripting

import timer.Ticker

class ScriptRun(private val delayMs: Long) : Script() {
    private var ticker: Ticker? = null
    private var startMs = 0L

    /** The ticker whose time the delay is measured on. */
    fun setTicker(ticker: Ticker) {
        this.ticker = ticker
    }

    private fun now() = ticker?.time ?: Ticker.now

    override fun onStart() {
        startMs = now()
    }

    override fun onUpdate(dt: Long) {
        super.onUpdate(dt)
        if (now() - startMs >= delayMs) finish()
    }
}
