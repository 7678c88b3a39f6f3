package app.util

import kotlin.math.cos
import kotlin.random.Random

object MathUtil {
    /** A uniform random float from [min] up to [max]. */
    fun random(min: Float, max: Float): Float = min + (max - min) * Random.nextFloat()

    /** A uniform random whole number from [min] to [max], both included. */
    fun randomBetween(min: Int, max: Int): Int = Random.nextInt(min, max + 1)

    /**
     * These pickers throw on an empty input, since Random.nextInt rejects a bound of 0; pickItem
     * returns null instead.
     */
    fun randomIntItem(items: IntArray): Int = items[Random.nextInt(items.size)]

    fun <T> randomItem(items: Array<out T>): T = items[Random.nextInt(items.size)]

    fun <T> randomItem(items: List<T>): T = items[Random.nextInt(items.size)]

    fun randomIndex(items: List<*>): Int = Random.nextInt(items.size)

    /** A random item, or null when [items] is empty. */
    fun <T> pickItem(items: Array<out T>): T? = if (items.isEmpty()) null else randomItem(items)

    /**
     * Runs one of the actions, chosen with a probability proportional to its weight; the weights
     * need not add up to 1.
     */
    fun runWeighted(actions: Array<out Pair<Float, () -> Unit>>) {
        // Summed as Double, which keeps rounding small over many weights.
        val total = actions.sumOf { it.first.toDouble() }.toFloat()
        // E.g. weights 1 and 3: r falls in 0 to 4, and r below 1 runs the first, 25% of the time.
        var r = Random.nextFloat() * total
        for ((weight, action) in actions) {
            r -= weight
            // Strictly below 0, so a zero weight is never picked in the loop, only by the
            // fallback.
            if (r < 0f) {
                action()
                return
            }
        }
        // Rounding can leave r at 0 after the last weight; the last action then runs.
        actions.lastOrNull()?.second?.invoke()
    }

    /**
     * coerceIn throws when min is greater than max.
     */
    fun clamp(x: Float, min: Float, max: Float): Float = x.coerceIn(min, max)

    /** [a] at t = 0, [b] at t = 1. */
    fun lerp(a: Float, b: Float, t: Float): Float = a + (b - a) * t

    /** Where [t] lies between [a] (0) and [b] (1), not clamped: it goes past 1 after [b]. */
    fun normalize(t: Float, a: Float, b: Float): Float = (t - a) / (b - a)

    /** [x] clamped to 0..1. */
    fun normalize(x: Float): Float = clamp(x, 0f, 1f)

    /**
     * A factor that swings between 1 - [amount] and 1 as [t] advances, [rate] radians per unit
     * of [t]; it starts at its low end and rises, so it also serves as a fade-in.
     */
    fun oscillate(t: Float, rate: Float, amount: Float): Float = 1f - amount * 0.5f * (1f + cos(t * rate))
}
