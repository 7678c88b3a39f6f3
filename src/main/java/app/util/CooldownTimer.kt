package app.util

/** Ready at most once every [seconds]. */
class CooldownTimer(private val seconds: Int) {
    /**
     * MIN_VALUE marks never ready, so the first call always returns true.
     */
    private var lastReadyMs = Long.MIN_VALUE

    /** True when the cooldown has run out; the cooldown then starts again. */
    fun isReady(): Boolean {
        val now = System.currentTimeMillis()
        // E.g. with 5 seconds: ready at 0, false at 4999 ms, true again at 5000.
        if (lastReadyMs != Long.MIN_VALUE && now - lastReadyMs < seconds * 1000L) {
            return false
        }
        lastReadyMs = now
        return true
    }
}
