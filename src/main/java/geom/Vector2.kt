package geom

import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.random.Random

/**
 * A 2-float vector: a world (x, z) pair or an image (x, y) pair. The two components live in one
 * float array, [data], so writing into it changes the vector.
 *
 * Arithmetic (add, sub, scale, mul, div and their operator forms) returns a new vector and leaves
 * this one unchanged; normalize() and clampLength() change this vector in place.
 */
class Vector2(x: Float, y: Float) {
    /**
     * Every accessor reads and writes this array; constructing from another Vector2 copies its
     * values into a new array.
     */
    val data: FloatArray = floatArrayOf(x, y)

    constructor() : this(0f, 0f)

    /** Both components set to [v]. */
    constructor(v: Float) : this(v, v)

    constructor(v: Vector2) : this(v.x, v.y)

    var x: Float
        get() = data[0]
        set(value) {
            data[0] = value
        }

    var y: Float
        get() = data[1]
        set(value) {
            data[1] = value
        }

    fun copy(): Vector2 = Vector2(x, y)

    fun add(v: Vector2): Vector2 = Vector2(x + v.x, y + v.y)
    operator fun plus(v: Vector2): Vector2 = add(v)

    fun sub(v: Vector2): Vector2 = Vector2(x - v.x, y - v.y)
    operator fun minus(v: Vector2): Vector2 = sub(v)

    fun scale(f: Float): Vector2 = Vector2(x * f, y * f)
    operator fun times(f: Float): Vector2 = scale(f)

    /** Component-wise product. */
    fun mul(v: Vector2): Vector2 = Vector2(x * v.x, y * v.y)

    operator fun div(f: Float): Vector2 = Vector2(x / f, y / f)

    fun lengthSquared(): Float = x * x + y * y

    fun length(): Float = sqrt(lengthSquared())

    fun distance(v: Vector2): Float = sub(v).length()

    /** Scales this vector to unit length in place and returns it. */
    fun normalize(): Vector2 {
        val len = length()
        // A zero-length vector becomes NaN here; isValid() reports it.
        x /= len
        y /= len
        return this
    }

    /** A unit-length copy. */
    fun normalized(): Vector2 = copy().normalize()

    /** Shortens this vector in place to at most [max] and returns it. */
    fun clampLength(max: Float): Vector2 {
        val len = length()
        if (len > max) {
            // Length 10 clamped to 5 scales both components by 0.5, keeping the direction.
            x *= max / len
            y *= max / len
        }
        return this
    }

    /** A copy rotated by [degrees], counter-clockwise for a y-up frame. */
    fun rotate(degrees: Float): Vector2 {
        // Example: rotating (1, 0) by 90 gives (0, 1), up to float rounding.
        val rad = Math.toRadians(degrees.toDouble())
        val c = cos(rad).toFloat()
        val s = sin(rad).toFloat()
        return Vector2(x * c - y * s, x * s + y * c)
    }

    fun isValid(): Boolean = x.isFinite() && y.isFinite()

    override fun toString(): String = "($x, $y)"

    companion object {
        /** A uniformly distributed point inside the circle of [radius]. */
        fun random(radius: Float): Vector2 {
            // The square root spreads points evenly over the area; without it they would crowd
            // toward the centre.
            val r = radius * sqrt(Random.nextFloat())
            val a = Random.nextDouble(0.0, 2 * Math.PI)
            return Vector2(r * cos(a).toFloat(), r * sin(a).toFloat())
        }
    }
}
