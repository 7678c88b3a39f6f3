package app.random

import app.range.IntRangeSpec
import kotlin.random.Random

/**
 * The +1 makes max inclusive: a range of 2..4 draws 2, 3 or 4; min above max throws.
 */
object RandomFactory {
    /** A number from [range], both ends included, drawn from [random]. */
    fun nextInRange(random: Random, range: IntRangeSpec): Int = random.nextInt(range.min, range.max + 1)
}
