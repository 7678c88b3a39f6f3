package util

import kotlin.random.Random

/** Picks one of the values, each with a probability proportional to its weight. */
class WeightedRandom<T>(private val items: Array<out Pair<Float, T>>) {
    /**
     * The sum is taken in doubles so that many weights lose less to rounding.
     */
    private val total = items.sumOf { it.first.toDouble() }.toFloat()

    fun pick(): T {
        var r = Random.nextFloat() * total
        for ((weight, value) in items) {
            // With weights 1 and 3 the total is 4: an r below 1 picks the first (25%), the rest
            // the second.
            r -= weight
            if (r < 0f) {
                return value
            }
        }
        // Rounding can leave r at 0 after the last weight.
        return items.last().second
    }
}

/** The vararg form; a constructor cannot take it too, as both would compile to one signature. */
fun <T> WeightedRandom(vararg items: Pair<Float, T>): WeightedRandom<T> = WeightedRandom(items)
