/*
 * Drives a cat through a loop of walking and sitting, using countdowns in milliseconds that doTick
 * lowers by each frame's delta. doStart registers the bound listener and starts a walk. A walk
 * runs a WalkScript and nudges the speed at random, then slows the cat down and switches it to
 * sitting. When a sit ends, the cat may turn round, swap sit animations or walk again. state is 0
 * when idle, 1 when walking and 2 when sitting, and a timer holds -1 while it is not counting.
 */
package app.cat

import app.creature.CreatureScript
import app.creature.WalkScript
import util.DirectionUtil as Directions
import app.math.XRange
import kotlin.random.Random
import rs.core.event.EventListener

class BrowseScript(cat: Cat) : CreatureScript(cat) {
    private var state = 0
    @JvmField
    var maxX = 0f
    @JvmField
    var minX = 0f
    private var walkTimer = -1f
    private var sitTimer = -1f
    /**
     * Set when the walk countdown runs out; while it is true, speed nudges stop and a spent walk
     * may turn into a sit.
     */
    private var hasStood = false
    private var nudgeTimer = -1f
    /**
     * Kept so the running walk can be cancelled when the cat sits down.
     */
    private var pendingScript: WalkScript? = null

    // Stops the walk once the cat has passed the bound it is heading to
    private val controlPointListener = EventListener<Any?> {
        val signX = creature.getDirectionSign()
        if (signX > 0 && creature.getWorldX() > maxX || signX < 0 && creature.getWorldX() < minX) {
            finish()
        }
    }

    private fun enterSitState() {
        state = 2
        creature.animator().setSkin("default")
        creature.animator().play(if (Random.nextFloat() < 0.5) "SitUp" else "SitDown")
        sitTimer = sitDurationRange.random()
    }

    private fun enterWalkState() {
        state = 1
        pendingScript = WalkScript(creature)
        creature.desiredSpeed = creature.walkSpeed
        walkTimer = walkDurationRange.random()
        nudgeTimer = nudgeIntervalRange.random()
        runScript(pendingScript!!)
    }

    private fun nudgeSpeed() {
        // Moves the desired speed up or down by an eighth of the speed range, clamped to that range
        var range = Cat.speedRange
        var steerRange = (range.max - range.min) / 8
        var pivotSpeed = creature.speedFactor * 0.04f
        var diff = creature.currentSpeed - pivotSpeed
        // The pivot only decides which half of the coin toss means slowing down, so the chance of
        // slowing is one half either way.
        var slowDown = diff < 0 == (Random.nextFloat() < 0.5f)
        var step = (if (slowDown) -steerRange else steerRange) * creature.speedFactor
        var minSpeed = (range.min * creature.speedFactor)
        var maxSpeed = (range.max * creature.speedFactor)
        // Example: with speedFactor 1 and currentSpeed 0.05, the step is ±0.0125 (an eighth of
        // 0.10), so the desired speed becomes 0.0375 or 0.0625; from 0.115, a speed-up clamps to
        // 0.12.
        creature.desiredSpeed = (Math.min(maxSpeed, Math.max(minSpeed, creature.currentSpeed + step)))
    }

    fun onTap() {
        // A tap while sitting starts a new walk first, so the top speed set below applies to a
        // moving cat.
        if (state == 2) {
            enterWalkState()
        }
        var topSpeed = Cat.speedRange.max * creature.speedFactor
        creature.currentSpeed = topSpeed
        creature.desiredSpeed = topSpeed
        creature.walkSpeed = topSpeed
    }

    override fun doFinish() {
        if (state == 1) {
            state = 0
        }
        creature.onControlPoint.remove(controlPointListener)
    }

    override fun doStart() {
        creature.onControlPoint.add(controlPointListener)
        enterWalkState()
    }

    override fun doTick(deltaMs: Long) {
        var dt = deltaMs
        if (state == 1) {
            if (walkTimer == -1f) {
                // Sits only after the walk countdown has run out and desiredSpeed reads NaN; until
                // then the cat keeps walking.
                if (hasStood && java.lang.Float.isNaN(creature.desiredSpeed)) {
                    checkNotNull(pendingScript).cancel()
                    enterSitState()
                }
            } else {
                walkTimer -= dt
                if (walkTimer < 0) {
                    walkTimer = -1f
                    hasStood = true
                    creature.currentSpeed = creature.currentSpeed
                    // This equals speedRange.min times speedFactor, the slowest speed the nudges
                    // allow.
                    creature.desiredSpeed = creature.speedFactor * 0.02f
                }
            }
            if (!hasStood) {
                nudgeTimer -= dt.toFloat()
                if (nudgeTimer < 0f) {
                    nudgeSpeed()
                    nudgeTimer = nudgeIntervalRange.random()
                }
            }
        } else if (state == 2 && sitTimer != -1f) {
            sitTimer -= dt.toFloat()
            if (sitTimer < 0) {
                sitTimer = -1f
                // When a sit ends: 10% turn round and sit again, 18% (0.2 of the remaining 90%)
                // swap SitUp and SitDown, and 72% walk again.
                if (Random.nextFloat() < 0.1f) {
                    creature.setDirection(Directions.opposite(creature.getDirection()))
                    sitTimer = sitDurationRange.random()
                } else if (Random.nextFloat() < 0.2f) {
                    var animator = creature.animator()
                    var current = animator.current()
                    animator.play(if (current?.animationName == "SitDown") "SitUp" else "SitDown")
                    sitTimer = sitDurationRange.random()
                } else {
                    enterWalkState()
                }
            }
        }
    }

    companion object {
        /**
         * Durations in milliseconds that the walk, sit and nudge timers draw from.
         */
        private val walkDurationRange = XRange(1000f, 60000f)
        private val sitDurationRange = XRange(500f, 15000f)
        private val nudgeIntervalRange = XRange(1000f, 15000f)
    }
}
