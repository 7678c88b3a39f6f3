package app.creature

import rs.core.event.Signal
import rs.lib.mp.gl.actor.Actor
import rs.lib.mp.pixi.RsMotionEvent
import util.DirectionUtil
import world.CreatureContext

/**
 * A landscape creature: an actor built from its [CreatureContext], with a body that shows it, a
 * script that runs it (ticked with it), taps while [tapEnabled], and speeds in pixels per
 * millisecond that its walk eases between.
 */
open class Creature(val context: CreatureContext) : Actor(null) {
    var tapEnabled = false
    /** False keeps the creature in place: walks do not move it. */
    var canMove = true
    var state = DEFAULT_STATE
    /** The scale of the body within the creature. */
    var bodyScale = 1f
    /** Speeds are scaled by it. */
    var speedFactor = 1f
    /** The speed the walk eases toward; NaN once reached. */
    var desiredSpeed = Float.NaN
    /**
     * In pixels per millisecond; the walk moves the creature by it each tick.
     */
    var currentSpeed = 0f
    /** The speed the creature walks at. */
    var walkSpeed = 0f
    private var creatureBody: CreatureBody? = null
    /** Dispatched at each step of a walk. */
    val onControlPoint = Signal()

    /**
     * Throws until setBody has been called.
     */
    val body: CreatureBody get() = checkNotNull(creatureBody) { "$name has no body" }

    init {
        // The listener is always attached; tapEnabled is read at each tap, so it can be switched
        // at any time.
        onTap.add { if (tapEnabled) doTap(it) }
    }

    fun setBody(b: CreatureBody) {
        creatureBody = b
    }

    fun animator() = body.animator

    fun clearAllTracks() = animator().clearTracks()

    fun setSize(w: Float, h: Float) {
        width = w
        height = h
    }

    /** -1 facing left, 1 facing right. */
    fun getDirectionSign() = DirectionUtil.sign(direction)

    open fun isDefaultState() = state == DEFAULT_STATE

    open fun doTap(e: RsMotionEvent) {}

    /** The creature has left the stage (not by its disposal). */
    open fun doExited() {}

    override fun doStageRemoved() {
        super.doStageRemoved()
        // A removal that happens during disposal is not reported as an exit.
        if (!isDisposed) doExited()
    }

    override fun doDispose() {
        // Only an unfinished script is cancelled, before the base disposal runs.
        script?.let { if (!it.isFinished) it.cancel() }
        super.doDispose()
    }

    companion object {
        const val DEFAULT_STATE = "default"

        /** Creatures made so far, for their names. */
        var counter = 0
    }
}
