package geom

import kotlin.math.sqrt

/**
 * A 3-float vector: a world (x, y, z) point or velocity, or an RGB triple. As with [Vector2],
 * [data] is the one backing array, so writing into it changes the vector.
 */
class Vector3(x: Float, y: Float, z: Float) {
    val data: FloatArray = floatArrayOf(x, y, z)

    /** All three components set to [v]. */
    constructor(v: Float) : this(v, v, v)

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

    var z: Float
        get() = data[2]
        set(value) {
            data[2] = value
        }

    /** Sets x and z from a world (x, z) pair; y is kept. */
    fun set(v: Vector2) {
        // A world pair's second component is depth, so it goes to z.
        x = v.x
        z = v.y
    }

    fun length(): Float = sqrt(x * x + y * y + z * z)

    fun isValid(): Boolean = x.isFinite() && y.isFinite() && z.isFinite()

    override fun toString(): String = "($x, $y, $z)"
}
