/*
 * Describes where an actor should walk. The target is either a path node plus offsets or, when
 * targetId is -1, the start point, with optional slot offsets for sides 1 and 2. resolvePosition
 * and its wrappers use the script's nodes and the actor's current x to produce a world point and a
 * side. computeX and computeY give the target for a given direction, and Step pairs an index with
 * an optional side.
 */
package app.character

import util.DirectionUtil
import geom.Vector2
import path.Path
import spots.PoseType
import kotlin.math.abs

open class WalkPlan() {
    var offsetX: Float = 0f
    var offsetY: Float = 0f
    /**
     * In resolvePosition, slots[0] is added for side 2 and slots[1] for side 1. A null value means
     * there is no slot offset.
     */
    var slots: Array<Float>? = null
    /**
     * A value of 0 lets the nearer slot choose the side, and 1 or 2 forces that side.
     */
    var fixedSide = 0
    var reversed = false
    var finished = false
    var paused = false
    var state: PoseType.SpotType = PoseType.SpotType.UNDEF
    var targetId = -1
    var steps: Array<Step> = emptyArray()
    var visible = true
    var startX = 0f
        protected set
    var startY = 0f
        protected set

    constructor(targetId: Int) : this() {
        this.targetId = targetId
    }

    constructor(startX: Float, startY: Float) : this() {
        this.startX = startX
        this.startY = startY
    }

    // Without slots the side follows the actor's position; otherwise the nearer slot wins.
    fun resolvePosition(s: ActorScript): Pair<Float, Int> {
        val worldX = s.actor.getWorldX()
        val slots = slots
        // With targetId -1, startX is used and offsetX is not added.
        val targetX: Float = if (this.targetId == -1) {
            this.startX
        } else {
            s.nodes.getNode(this.targetId).position.data[0] + this.offsetX
        }
        if (slots == null) {
            return Pair(targetX, if (worldX < targetX) 2 else 1)
        }
        val side = fixedSide
        if (side != 0) {
            return Pair(targetX + slotOffset(side), fixedSide)
        }
        val slot2X = slots[0] + targetX
        val slot1X = targetX + slots[1]
        // Example: target 100, slots [-30, 40] and actor at 80. Slot 2 at 70 is 10 away and slot 1
        // at 140 is 60 away, so the result is (70, 2). A tie goes to side 1.
        if (abs(worldX - slot2X) < abs(worldX - slot1X)) {
            return Pair(slot2X, 2)
        }
        return Pair(slot1X, 1)
    }

    fun slotOffset(i: Int): Float {
        val slots = slots ?: return 0f
        // When a side is fixed, any other i is replaced by fixedSide, so the offset comes from the
        // fixed side.
        return slots[DirectionUtil.toIndex(if (!isFixedSide(i)) fixedSide else i) - 1]
    }

    /**
     * Returns true when no side is fixed (0) or when i equals the fixed side.
     */
    fun isFixedSide(i: Int): Boolean {
        val side = fixedSide
        if (side == 0) {
            return true
        }
        var matches = false
        if (i == side) {
            matches = true
        }
        return matches
    }

    fun resolvePositionAndSide(s: ActorScript): Pair<Vector2, Int> {
        val p = resolvePosition(s)
        val point = Vector2(p.first, this.computeY(s.nodes))
        return Pair(point, p.second)
    }

    fun resolvePoint(s: ActorScript): Vector2 = resolvePositionAndSide(s).first

    /**
     * Returns true when computeX lies ahead of the actor in the direction given by
     * DirectionUtil.sign. Equal positions count as not facing.
     */
    fun isFacingTarget(s: ActorScript): Boolean {
        val computeX = computeX(s.nodes, s.direction)
        val worldX = s.actor.getWorldX()
        val dirNum = DirectionUtil.sign(s.direction)
        return dirNum * (computeX - worldX) > 0f
    }

    fun computeX(nav: Path, i: Int): Float = if (this.targetId == -1) {
        this.startX + this.slotOffset(i)
    } else {
        nav.getNode(this.targetId).position.data[0] + this.slotOffset(i)
    }

    fun computeY(nav: Path): Float = if (this.targetId == -1) {
        this.startY
    } else {
        nav.getNode(this.targetId).position.data[1] + this.offsetY
    }

    class Step(val index: Int, private val side: Int = 0) {
        /**
         * A side of 0 matches every side.
         */
        fun matchesSide(i: Int): Boolean = this.side == 0 || i == this.side
    }

    companion object {
        /**
         * For node targets this adds offsetX, unlike computeX. With targetId -1 it uses startX
         * without any slot offset.
         */
        fun computeTargetX(s: ActorScript, target: WalkPlan): Float = if (target.targetId == -1) {
            target.startX
        } else {
            s.nodes.getNode(target.targetId).position.data[0] + target.offsetX + target.slotOffset(s.direction)
        }
    }
}
