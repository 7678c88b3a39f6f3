package app.creature

import kotlin.math.abs
import kotlin.math.sign

/**
 * Walks the creature along its direction at its current speed, easing that speed toward the
 * desired one; when it gets there, the desired speed becomes NaN (nothing left to ease toward).
 * Each step is a control point. The creature stands when the walk ends.
 */
class WalkScript(creature: Creature) : CreatureScript(creature) {
    override fun doStart() {
        creature.animator().play(WALK)
    }

    override fun doTick(deltaMs: Long) {
        val target = creature.desiredSpeed
        if (!target.isNaN()) {
            // With speedFactor 1, a 16 ms tick changes the speed by at most 0.0016 px/ms.
            val step = ACCELERATION * creature.speedFactor * deltaMs
            val speed = creature.currentSpeed
            // Snaps to the target when within one step, so the speed never overshoots it.
            if (abs(target - speed) <= step) {
                creature.currentSpeed = target
                creature.desiredSpeed = Float.NaN
            } else {
                creature.currentSpeed = speed + sign(target - speed) * step
            }
        }
        // A walk keeps its animation on, also after the tracks were cleared.
        if (creature.animator().current() == null) creature.animator().play(WALK)
        if (creature.canMove) {
            // Speed in px/ms times ms gives pixels: 0.1 px/ms over 16 ms moves 1.6 px.
            creature.worldX += creature.getDirectionSign() * creature.currentSpeed * deltaMs
            creature.onControlPoint.dispatch()
        }
    }

    override fun doFinish() {
        // The walk stops dead, so the next walk eases up from 0.
        creature.currentSpeed = 0f
    }

    companion object {
        const val WALK = "Walk"
        /** Pixels per millisecond gained or lost each millisecond: 0.1 px/ms in a second. */
        const val ACCELERATION = 0.0001f
    }
}
