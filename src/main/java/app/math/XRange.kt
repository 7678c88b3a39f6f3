package app.math

import kotlin.random.Random

/** A float range from [min] to [max]. */
class XRange(val min: Float, val max: Float) {
    /** A uniform random float from [min] up to [max]. */
    fun random(): Float = min + (max - min) * Random.nextFloat()
}
