package geom

import app.util.MathUtil
import math.Constants
import kotlin.math.exp

/**
 * approach() with speed 0.01 and dt 100 leaves e^-1, about 0.37, of the gap. Two 50 ms steps leave
 * the same share.
 */
object Easing {
    /** The distance under a linear speed ramp between two (time, speed) points. */
    fun integrate(p1: Vector2, p2: Vector2): Float = Constants.distance(p1, p2)

    /**
     * Moves [current] toward [target], closing the share 1 - e^(-speed * dt) of the gap, so the
     * easing does not depend on the frame rate.
     */
    fun approach(target: Float, current: Float, dt: Float, speed: Float): Float =
        target + (current - target) * exp(-speed * dt)

    fun fadeIn(t: Float, rate: Float, amount: Float): Float = MathUtil.oscillate(t, rate, amount)
}
