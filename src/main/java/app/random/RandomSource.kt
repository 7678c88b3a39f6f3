package app.random

import kotlin.random.Random

/** The shared random source. */
object RandomSource {
    /**
     * Every access hands out the unseeded default Random, so draws cannot be replayed.
     */
    val random: Random get() = Random.Default

    fun nextFloat(): Float = random.nextFloat()

    /** 0 up to [until], exclusive. */
    fun nextInt(until: Int): Int = random.nextInt(until)

    /** [from] up to [until], exclusive. */
    fun nextInt(from: Int, until: Int): Int = random.nextInt(from, until)
}
