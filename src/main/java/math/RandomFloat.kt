package math

import app.util.MathUtil

/** A random value from [min] to [max]. */
fun randomFloat(min: Float, max: Float): Float = MathUtil.random(min, max)
