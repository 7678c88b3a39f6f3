package util

import kotlin.random.Random

/**
 * Directions are Ints: 1 = left (the skeleton is mirrored), 2 = right, 3 = up a level,
 * 4 = down a level. Java calls [sign] statically.
 */
object DirectionUtil {
    /** -1 for left, 1 for any other direction. */
    @JvmStatic
    fun sign(dir: Int): Int = if (dir == 1) -1 else 1

    /** 2 for left, 1 for any other value (so a walk phase of 0 becomes 1). */
    fun opposite(dir: Int): Int = if (dir == 1) 2 else 1

    /** Left (1) for a negative x delta, right (2) otherwise. */
    fun directionOf(dx: Float): Int = if (dx < 0f) 1 else 2

    /** The direction of a sign: -1 gives left (1), +1 gives right (2). */
    fun directionFromInt(sign: Int): Int = directionOf(sign.toFloat())

    /** A facing of 1 is left; any other facing is right. */
    fun toDirection(facing: Int): Int = if (facing == 1) 1 else 2

    /**
     * The side to approach from for an alternate-route mode, which is the facing wanted at the end
     * (GoTargetBehavior's fixedSide): facing left (1), the actor comes from the right (2).
     */
    fun resolveMode(mode: Int): Int = if (mode == 1 || mode == 2) opposite(mode) else mode

    /** 1-based slot index of a side: side 2 uses the first slot, side 1 the second. */
    fun toIndex(side: Int): Int = if (side == 2) 1 else 2

    /**
     * Only 3 and 4. 1, 2 and any other value give false.
     */
    fun isVertical(dir: Int): Boolean = dir == 3 || dir == 4

    /**
     * Values outside 1 to 4 come out as the bare number.
     */
    fun nameOf(dir: Int): String =
        when (dir) {
            1 -> "left"
            2 -> "right"
            3 -> "up"
            4 -> "down"
            else -> dir.toString()
        }

    /**
     * Only 1 or 2, each with equal chance, never a vertical direction.
     */
    fun randomDirection(): Int = if (Random.nextBoolean()) 1 else 2
}
