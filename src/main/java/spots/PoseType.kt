package spots

import app.character.WalkPlan
import app.math.XRange

/**
 * The layout of one level of the village that the animals walk on: a depth line [z], the x range
 * they stroll in, the gates where they go up or down to the next level, and the passages, the clip
 * that carries them to that level's depth. The levels and their data are in
 * app.navigation.NavigationModule.
 */
class PoseType(
    val spotType: SpotType,
    val z: Float,
    val xRange: XRange,
    /** Where the animal can change level: plans at a point of this line, each step a direction 3 (up) or 4 (down). */
    val gates: List<WalkPlan>,
    val upperPassage: Passage?,
    val lowerPassage: Passage?,
) {
    /** The levels, front to back: going up a level (direction 3) goes deeper into the village. */
    enum class SpotType(val value: Int) {
        /**
         * Value 0 is left out of the neighbour search, so no level has UNDEF as a neighbour.
         */
        UNDEF(0),
        ROAD(1),
        TREE(2),
        BENCH(3),
        BACKYARD(4);

        /** The level reached from this one in [direction]: 3 is up, 4 is down; UNDEF where there is none. */
        fun getNeighbor(direction: Int): SpotType {
            // UNDEF has no neighbour in any direction.
            if (this == UNDEF) return UNDEF
            val v = when (direction) {
                // Going up adds one: ROAD (1) goes up to TREE (2).
                3 -> value + 1
                4 -> value - 1
                else -> return UNDEF
            }
            // The ends have no neighbour beyond them. BACKYARD up (5) and ROAD down (0) both give
            // UNDEF.
            return entries.firstOrNull { it.value == v && it != UNDEF } ?: UNDEF
        }
    }

    /**
     * The way to the next level: the clip the animal plays while its "motion" bone carries it to
     * the new depth, and whether it faces the other way afterwards.
     */
    class Passage(val animName: String, val flip: Boolean)

    /** The neighbouring levels, linked when the levels are built. */
    internal var upper: PoseType? = null
    internal var lower: PoseType? = null

    /**
     * checkNotNull throws IllegalStateException for a level that was never linked, as at the top
     * or bottom.
     */
    fun upperLevel(): PoseType = checkNotNull(upper) { "no level above $spotType" }

    fun lowerLevel(): PoseType = checkNotNull(lower) { "no level below $spotType" }

    /** The x at which an animal walking in [direction] enters the line: its far end behind it. */
    fun getEntryX(direction: Int): Float = if (direction == 1) xRange.max else xRange.min

    /** The x at which an animal walking in [direction] leaves the line. */
    fun getExitX(direction: Int): Float = if (direction == 1) xRange.min else xRange.max

    override fun toString() = "PoseType($spotType, z=$z)"
}
