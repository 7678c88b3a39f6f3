package util

import geom.Vector3

/** An RGBA colour, each component a float (1 = full). */
class Color(r: Float, g: Float, b: Float, a: Float) {
    /**
     * rgba returns this array itself, so writing to it changes the colour.
     */
    private val values = floatArrayOf(r, g, b, a)

    constructor(rgb: Vector3, a: Float) : this(rgb.x, rgb.y, rgb.z, a)

    /** r, g, b, a. */
    fun rgba(): FloatArray = values
}
