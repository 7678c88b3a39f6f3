// Stand-in for the host app's settings: debug and test switches, modes and speeds. The host's
// main sets them from its options; all start off.
package common

object Config {
    var debug = false
    val isDebug get() = debug
    val debugMode get() = debug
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
    private val ignoreActors = Observable(false)
    val scriptsPaused = Observable(false)
    val timing = Observable(1f)

    fun ignoreActors() = ignoreActors

    /** The game's time speed: 1 is normal. */
    @get:JvmName("timeSpeedValue")
    var timeSpeed = 1f
    fun getTimeSpeed() = timeSpeed
    fun speedScale() = timeSpeed
    fun speedFactor() = timeSpeed
    fun getGameSpeed() = timeSpeed
    val animationSpeed get() = timeSpeed

    val instance get() = this

    /** A setting whose listeners are told of each change. */
    class Observable<T>(initial: T) {
        private val listeners = ArrayList<(T) -> Unit>()

        @get:JvmName("valueOf")
        var value: T = initial
            set(v) {
                if (field == v) return
                field = v
                for (l in listeners.toList()) l(v)
            }

        fun getValue() = value

        fun value() = value

        fun add(l: (T) -> Unit) { listeners.add(l) }

        fun remove(l: (T) -> Unit) { listeners.remove(l) }
    }
}
