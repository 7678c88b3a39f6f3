package app.geometry

object GeometryUtils {
    /**
     * Crosses two lines given over the same two depths: line A runs from x [ax1] at [z1] to
     * [ax2] at [z2], line B from [bx1] at [z1] to [bx2] at [z2]. Returns the crossing as
     * (x, z), or null when the lines are parallel.
     */
    fun intersectLines(z1: Float, ax1: Float, ax2: Float, z2: Float, bx1: Float, bx2: Float): Pair<Float, Float>? {
        // The gap between the two lines' x spans; zero means parallel, and identical lines also
        // give null.
        val slopeDiff = (ax2 - ax1) - (bx2 - bx1)
        if (slopeDiff == 0f) {
            return null
        }
        // s is the crossing's fraction of the way from z1 to z2 and may fall outside 0 to 1. For A
        // from 0 to 10 and B from 10 to 0 over z 0 to 1, s is 0.5 and the crossing is (5, 0.5).
        val s = (bx1 - ax1) / slopeDiff
        return Pair(ax1 + (ax2 - ax1) * s, z1 + (z2 - z1) * s)
    }
}
