package math

import app.util.MathUtil
import geom.Vector2

/**
 * lerp takes t first, unlike MathUtil.lerp. Example for distance: (0, 2) to (4, 6) gives 4 * 8 / 2
 * = 16.
 */
object Constants {
    /** [a] at t = 0, [b] at t = 1. */
    fun lerp(t: Float, a: Float, b: Float): Float = MathUtil.lerp(a, b, t)

    /**
     * Where [t] lies between [from] (0) and [to] (1), clamped to 0..1. [to] may be below [from],
     * which makes the result fall from 1 to 0 as [t] grows.
     */
    fun progress(t: Float, from: Float, to: Float): Float =
        MathUtil.clamp(MathUtil.normalize(t, from, to), 0f, 1f)

    /** 1 while [t] is within [from]..[to], 0 outside. */
    fun rangeStep(from: Float, to: Float, t: Float): Float = if (t in from..to) 1f else 0f

    /**
     * The distance covered while the speed changes linearly from [p1] to [p2], each point being
     * (time, speed): the area of the trapezoid under the speed line.
     */
    fun distance(p1: Vector2, p2: Vector2): Float = (p2.x - p1.x) * (p1.y + p2.y) / 2f
}
