package app.palette

import app.util.MathUtil

/** Hands out the tints a street symbol is painted with. */
object PaletteFactory {
    private val tints = intArrayOf(0xffffff, 0xe0c8a0, 0xa0c0e0, 0xe0a0b0, 0xb0d8a8)

    /**
     * Each call boxes the tints into an array and picks one of the five.
     */
    fun create(): Int = MathUtil.randomItem(tints.toTypedArray())
}
