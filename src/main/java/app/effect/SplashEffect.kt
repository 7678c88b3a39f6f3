package app.effect

import rs.lib.mp.pixi.Container
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.thread.ThreadController

/**
 * A splash of water drops thrown up to [distance] around [target], as many as [intensity] asks,
 * looking as [appearance] says. Its time is set from outside; once started it runs until it is
 * disposed.
 */
class SplashEffect(private val dispatcher: ThreadController, private val target: DisplayObject) : Container() {
    var distance = 0f
    var intensity = 0f
    val appearance = Appearance()
    /** The splash's clock, seconds, and when on it the splash started. */
    private var time = 0f
    /**
     * NaN means not started; isRunning stays false until start is called.
     */
    private var startTime = Float.NaN

    fun setTime(time: Float) {
        this.time = time
    }

    fun start() {
        // Takes whatever time was last set, so setTime must come before start.
        startTime = time
    }

    /**
     * A disposed splash never reports running, even once started.
     */
    fun isRunning(): Boolean = !startTime.isNaN() && !isDisposed

    /** How the drops look: their alpha, scale and the range their rotation is picked from (degrees). */
    class Appearance {
        var alpha = 1f
        var scale = 1f
        var minRotation = 0f
            private set
        var maxRotation = 0f
            private set

        fun setRotationRange(min: Float, max: Float) {
            minRotation = min
            maxRotation = max
        }
    }
}
