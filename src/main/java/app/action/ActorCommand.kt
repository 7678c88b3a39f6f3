/*
 * Base class for actor commands. owner must be set before start or update runs, and update is
 * driven until complete sets done. complete flushes the owner's pending commands before marking
 * itself done, and later calls do nothing. moveUntil keeps the actor pushing along its facing
 * direction each step and completes once the predicate holds.
 */
package app.action

import app.character.ActorScript
import util.DirectionUtil
import geom.Vector2
import kotlin.reflect.KClass

/**
 * Actor command base class
 *
 */
abstract class ActorCommand {

    /**
     * Must be assigned before start or update runs; every helper reads it without a check.
     */
    lateinit var owner: ActorScript

    /**
     * CommandFactory.create overwrites this with the registration key, so getStateClass returns
     * that key rather than the runtime class.
     */
    var type: KClass<*> = this::class
    private var done = false
    protected var interrupted = false
        private set

    fun isDone(): Boolean = done

    open fun describe(): String = this::class.simpleName ?: ""

    @Suppress("UNCHECKED_CAST")
    fun getStateClass(): KClass<out ActorCommand> = type as KClass<out ActorCommand>

    open fun start() {}

    open fun update(dt: Float) {}

    open fun interrupt() {
        interrupted = true
    }

    open fun complete() {
        if (done) return
        owner.commandQueue.flushPending()
        done = true
    }

    protected fun moveUntil(dt: Float, predicate: () -> Boolean) {
        val dir = DirectionUtil.sign(owner.direction)
        val speed = owner.actor.currentSpeed
        // At rest, meaning speed at most 1e-8, the force cap is 6; otherwise it is the movement
        // controller's acceleration.
        val maxSpeed = if (speed > 1e-8f) owner.movementController.acceleration else 6f
        val vel = Vector2(speed * dir, 0f)
        owner.movementController.applyForce(vel, maxSpeed, dt)
        if (predicate()) complete()
    }

    protected fun waitTrackThen(idx: Int, dt: Float, onFinish: () -> Unit = {}) {
        moveUntil(dt) { trackFinished(this, idx, onFinish) }
    }

    /**
     * The wait ends, and onFinish runs before completion, when the track entry is absent,
     * complete, or unnamed, or when the command was interrupted.
     */
    private fun trackFinished(cmd: ActorCommand, idx: Int, onFinish: () -> Unit): Boolean {
        val entry = cmd.owner.actor.trackEntries[idx]
        if (entry == null
            || entry.isComplete
            || entry.animationName == null
            || cmd.interrupted
        ) {
            onFinish()
            return true
        }
        return false
    }

}
