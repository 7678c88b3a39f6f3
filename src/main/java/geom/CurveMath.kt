package geom

import math.Constants

/**
 * Both functions forward to Constants.
 */
object CurveMath {
    /** The distance under a linear speed ramp between two (time, speed) points. */
    fun area(p1: Vector2, p2: Vector2): Float = Constants.distance(p1, p2)

    /** Where [t] lies between [from] (0) and [to] (1), clamped to 0..1. */
    fun normalize(t: Float, from: Float, to: Float): Float = Constants.progress(t, from, to)
}
