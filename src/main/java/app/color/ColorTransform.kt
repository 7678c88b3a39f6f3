package app.color

import util.Color

/**
 * Helpers over colour transforms: float arrays of 8, the multipliers r, g, b, a (indexes 0-3)
 * and then the offsets r, g, b, a (indexes 4-7).
 */
object ColorTransform {
    private fun identity(): FloatArray = floatArrayOf(1f, 1f, 1f, 1f, 0f, 0f, 0f, 0f)

    fun copy(ct: FloatArray): FloatArray = ct.copyOf()

    /** Copies [src] into [dst]. */
    fun copy(src: FloatArray, dst: FloatArray) {
        // dst must be at least as long as src.
        src.copyInto(dst)
    }

    /** A transform with the r, g and b multipliers at [value]; 0 gives a solid dark silhouette. */
    fun brightness(value: Float): FloatArray = identity().also {
        it[0] = value
        it[1] = value
        it[2] = value
    }

    /** A transform with the alpha multiplier at [alpha]; 0 or below hides the slot. */
    fun fromAlpha(alpha: Float): FloatArray = identity().also { it[3] = alpha }

    /** A copy of [ct] with its multipliers scaled by the colour's r, g, b and a. */
    fun tint(ct: FloatArray, color: Color): FloatArray {
        val result = copy(ct)
        val c = color.rgba()
        // Only the multipliers are scaled; the offsets at indexes 4-7 stay as they were.
        for (i in 0..3) {
            result[i] *= c[i]
        }
        return result
    }

    /** A transform tinted by [color] from no change. */
    fun tint(color: Color): FloatArray = tint(identity(), color)

    /**
     * Tints [ct] in place toward the colour [rgb] (0xRRGGBB): the r, g and b multipliers are
     * scaled by the colour's components, blended in by [amount] (0 = unchanged, 1 = full).
     */
    fun tint(ct: FloatArray, rgb: Int, amount: Float) {
        // For 0xFF8000 this gives 1, about 0.502 and 0.
        val c = floatArrayOf((rgb shr 16 and 0xFF) / 255f, (rgb shr 8 and 0xFF) / 255f, (rgb and 0xFF) / 255f)
        for (i in 0..2) {
            // The factor runs from 1 at amount 0 to the component at amount 1; a component of 0.5
            // at amount 0.5 scales by 0.75.
            ct[i] *= 1f + (c[i] - 1f) * amount
        }
    }

    /** [a] at t = 0, [b] at t = 1, each value blended linearly. */
    fun mix(a: FloatArray, b: FloatArray, t: Float): FloatArray = FloatArray(a.size) { a[it] + (b[it] - a[it]) * t }
}
