// Stand-in for the host app's settings: debug and test switches, modes and speeds. The host's
// main sets them from its options; all start off.
package common

object Config {
    var isDebug = false
    var hideDebugUi = true
    var isTest = false
    var isTesting = false
    var isDemoMode = false
    var isStillMode = false
    var isPreview = false
    var isLowQuality = false
    var simplified = false
    var skipWaits = false
    var disableIdle = false
    var preferIdle = false
    var checkDistribution = false

    val showActorPivots = Observable(false)
    val ignoreActors = Observable(false)
    val scriptsPaused = Observable(false)
    val timing = Observable(1f)

    /** The game's time speed: 1 is normal. */
    var timeSpeed = 1f

    /** A setting whose listeners are told of each change. */
    class Observable<T>(initial: T) {
        private val listeners = ArrayList<(T) -> Unit>()

        var value: T = initial
            set(v) {
                if (field == v) return
                field = v
                for (l in listeners.toList()) l(v)
            }

        fun add(l: (T) -> Unit) { listeners.add(l) }

        fun remove(l: (T) -> Unit) { listeners.remove(l) }
    }
}
