/*
 * Moves an actor each frame by turning force and gravity into a velocity and applying it in two
 * parts. Vertical motion is integrated in world Y and stopped at the negated falloff height, which
 * acts as a floor. Horizontal motion becomes a direction in image space, is scaled by a
 * turn-dependent speed factor, then is mapped back to world X and depth. The velocity field is the
 * shared state: applyImpulse and start write it directly, applyForceVector rebuilds it each call,
 * and clampToBounds zeroes its depth part near the barrier.
 */
package app.character

import app.ixritix.IxriTix
import math.Constants
import geom.Vector2
import geom.Vector3
import rs.lib.mp.spine.SpineObject
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.acos
import kotlin.math.exp
import kotlin.math.min
import kotlin.math.sqrt

class ActorPhysics(
    private val script: ActorScript,
) {
    /**
     * Added to the gravity Y component on the next applyForceVector call only; that call resets it
     * to 0.
     */
    private var jumpBoost = 0f

    /**
     * Components are x, vertical y and depth z; assignments replace the instance, so an earlier
     * reference keeps old values.
     */
    var velocity = Vector3(0f)

    var damping = 2f

    var gravityEnabled = true

    /**
     * Chooses how applyForceVector integrates: INERTIA accumulates onto the previous velocity,
     * NO_INERTIA replaces it with half the summed force.
     */
    var inertiaMode = IxriTix.InertiaMode.NO_INERTIA

    private val spineObject: SpineObject get() = script.spineObject
    private val model: IxriTix get() = script.actor

    /**
     * Adds impulse / mass to the x and depth velocity; mass must be nonzero. Example: impulse (10,
     * 4) with mass 2 adds 5 to x and 2 to depth.
     */
    fun applyImpulse(
        impulse: Vector2,
        mass: Float,
    ) {
        velocity.data[0] += impulse.data[0] / mass
        velocity.data[2] += impulse.data[1] / mass
    }

    /**
     * Acts only when nodes 9, 3 and 15 exist, world X is above node 9 plus 5 and below node 3, and
     * depth lies between BARRIER.z - 1 and gateZ.
     */
    fun clampToBounds(dt: Float) {
        val nodes = script.nodes
        if (!nodes.hasNodes(listOf(9, 3, 15))) {
            return
        }
        val start = nodes.getNode(9).position
        val end = nodes.getNode(3).position
        val gate = nodes.getNode(15).position
        if (!(model.getWorldX() > start.data[0] + 5f && model.getWorldX() < end.data[0])) {
            return
        }
        val gateZ = (gate.data[1] + start.data[1]) / 2f
        if (!(model.getWorldZ() < gateZ)) {
            return
        }
        val limitZ = Stage.BARRIER.z - 1f
        if (!(model.getWorldZ() > limitZ)) {
            return
        }
        velocity.data[2] = 0f
        // The gap above limitZ shrinks by exp(-10 * dt), so easing is frame-rate independent; dt
        // 0.1 leaves about 37% of the gap.
        model.setWorldZ(limitZ + (model.getWorldZ() - limitZ) * exp((-dt * 10f).toDouble()).toFloat())
    }

    /**
     * Apply a horizontal force to velocity
     */
    fun applyForce(
        force: Vector2,
        friction: Float,
        dt: Float,
    ) {
        applyForceVector(Vector3(force.data[0], 0f, force.data[1]), friction, dt)
    }

    /**
     * Apply 3D force vector together with gravity and move the actor
     */
    fun applyForceVector(
        force: Vector3,
        friction: Float,
        dt: Float,
    ) {
        check(force.isValid())

        // Capped at 0.1 s so one long frame integrates as 0.1 s instead of throwing the actor far.
        val deltaSec = min(dt, 0.1f)

        // Apply gravity
        val worldPosition = script.worldPosition
        val gravity =
            Vector3(0f, if (gravityEnabled) 200f + jumpBoost else 0f, 0f)
        jumpBoost = 0f

        check(worldPosition.isValid())
        val point = Vector3(force.data[0] + gravity.data[0], force.data[1] + gravity.data[1], force.data[2] + gravity.data[2])

        when (inertiaMode) {
            // Velocity gains (force + gravity - 0.9 * friction * velocity) * dt. Example: x
            // velocity 10, friction 6, no force, dt 0.1: drag 54, so x becomes 10 - 5.4 = 4.6.
            IxriTix.InertiaMode.INERTIA -> {
                val scaledVelocity = Vector3(velocity.data[0] * friction, velocity.data[1] * friction, velocity.data[2] * friction)
                val scaledForce = Vector3(scaledVelocity.data[0] * 0.9f, scaledVelocity.data[1] * 0.9f, scaledVelocity.data[2] * 0.9f)
                val diff = Vector3(point.data[0] - scaledForce.data[0], point.data[1] - scaledForce.data[1], point.data[2] - scaledForce.data[2])
                val scaledDiff = Vector3(diff.data[0] * deltaSec, diff.data[1] * deltaSec, diff.data[2] * deltaSec)
                velocity = Vector3(velocity.data[0] + scaledDiff.data[0], velocity.data[1] + scaledDiff.data[1], velocity.data[2] + scaledDiff.data[2])
            }

            IxriTix.InertiaMode.NO_INERTIA -> {
                velocity = Vector3(point.data[0] * 0.5f, point.data[1] * 0.5f, point.data[2] * 0.5f)
            }
        }

        check(velocity.isValid())

        // The horizontal (x, depth) speed is limited to idleRange whenever idleRange is above
        // about 1.
        if (model.idleRange > 1.0001f) {
            velocity.set(Vector2(velocity.data[0], velocity.data[2]).clampLength(model.idleRange))
            check(velocity.isValid())
        }

        // Y only moves while gravity is enabled; reaching the negated falloff pins Y there and
        // zeroes vertical velocity.
        if (gravityEnabled) {
            val falloff = -script.getFalloff(script.worldPosition)
            model.setWorldY(model.getWorldY() + velocity.data[1] * deltaSec)
            if (model.getWorldY() >= falloff) {
                model.setWorldY(falloff)
                velocity.data[1] = 0f
                velocity.data[1] = 0f
            }
            val worldY = model.getWorldY()
            if (worldY.isInfinite() || worldY.isNaN()) {
                check(false)
            }
        }

        // Horizontal movement is skipped when X exceeds 10000, the second component is below 1e-6,
        // or horizontal speed is at most 0.001.
        if (worldPosition.data[0] > 10000.0 ||
            worldPosition.data[1] < 1e-6f ||
            Vector2(velocity.data[0], velocity.data[2]).lengthSquared() <= 1e-6f
        ) {
            return
        }

        // Horizontal movement is done in image space and mapped back to the world
        val targetPosition = worldPosition.add(Vector2(velocity.data[0], velocity.data[2]).times(deltaSec))
        val imageStart = script.toImageSpace(worldPosition)
        check(imageStart.isValid())
        val imageEnd = script.toImageSpace(targetPosition)
        check(imageEnd.isValid())
        val direction = imageEnd.sub(imageStart)
        // The probe step is one frame of velocity: a slow walk straight into the depth far from
        // the camera moves it well under a pixel, so only a null step is skipped.
        if (direction.lengthSquared() <= 1e-12f) {
            return
        }

        direction.normalize()
        check(direction.isValid())

        val angle: Float
        val range: Float
        when (model.movementMode) {
            // Image-space heading sets the turn: dx of ±1 (sideways) gives turn 0, dx 0.707 gives
            // 0.5, dx 0 gives 1.
            IxriTix.MovementMode.BY_DIRECTION -> {
                angle = acos(abs(direction.data[0]).toDouble()).toFloat() * 2f
                range = PI.toFloat()
            }

            // The absolute animation angle on track 0 is divided by 90, so 45 gives turn 0.5;
            // track 0 needs a current entry or checkNotNull throws.
            IxriTix.MovementMode.BY_ANIMATION -> {
                angle = abs(script.getAnimationAngleForTrack(checkNotNull(spineObject.getState().getCurrent(0))))
                range = 90f
            }
        }
        val turn = angle / range
        if (turn.isInfinite() || turn.isNaN()) {
            check(false)
        }

        // Blend the speed factors by how sharp the turn is
        val straightFactor = model.turnSpeed
        // Turn 0 to 0.5 blends turnSpeed to stopRange, then 0.5 to 1 blends to fadeDuration;
        // turn 0.25 sits halfway between the first two.
        val halfTurnFactor = straightFactor + (model.stopRange - straightFactor) * Constants.progress(turn, 0f, 0.5f)
        val turnSpeed = halfTurnFactor + (model.fadeDuration - halfTurnFactor) * Constants.progress(turn, 0.5f, 1f)

        // Multiplied by the projector scale at the position's second component, so the step
        // follows the view's scale there.
        val speed = turnSpeed * script.landscapeView.projector.scaleAt(worldPosition.data[1])
        // Image-space distance per second: speed factor times horizontal speed times the script's
        // speedScale, not this class's field.
        val speedScale = speed * sqrt((velocity.data[0] * velocity.data[0] + velocity.data[2] * velocity.data[2]).toDouble()).toFloat() * script.speedScale
        if (speedScale.isInfinite() || speedScale.isNaN()) {
            check(false)
        }

        val imagePosition = imageStart.add(direction.times(deltaSec).times(speedScale))
        check(imagePosition.isValid())
        val worldPoint = script.toWorldSpace(imagePosition)
        check(worldPoint.isValid())
        val newPosition = Vector2(worldPoint.data[0], worldPoint.data[2]).add(script.offset)
        check(newPosition.isValid())
        model.setWorldX(newPosition.data[0])
        model.setWorldZ(newPosition.data[1])
        val worldX = model.getWorldX()
        if (worldX.isInfinite() || worldX.isNaN()) {
            check(false)
        }
        val worldZ = model.getWorldZ()
        if (!worldZ.isInfinite() && !worldZ.isNaN()) {
            return
        }
        check(false)
    }

    /** Turned off by the bench and coffee scenes as they start. */
    var enabled = true

    /** The friction that scripts pass when pushing the actor along; 6 unless set. */
    var acceleration = 6f

    var speedScale = 1f

    var autoUpdate = true

    /** Starts a steady motion along [v] (x, depth). */
    fun start(v: Vector2, period: Float) {
        velocity = Vector3(v.x, 0f, v.y)
    }
}
