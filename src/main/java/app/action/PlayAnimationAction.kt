/*
 * Plays one animation or a chain of animations on track 0 of the owning actor. start records the
 * actor's position and queues the animations. Each update then runs the callback and hands track 0
 * to waitTrackThen with a block that zeroes the movement velocity. When an offset is set, update
 * completes the command once the actor has moved far enough toward it. A looping command returns
 * before any of this, so update never completes it.
 */
package app.action

import app.ixritix.AnimParams
import geom.Vector2
import kotlin.math.max
import kotlin.math.sqrt

open class PlayAnimationAction : ActorCommand {
    private val animations: List<String>
    private val queue: Boolean
    private val loop: Boolean
    private var startPosition = Vector2(0f)
    /** Runs from the start of the animation, on each of its updates. */
    var startCallback: (() -> Unit)? = null
    var finishOnEnd = false
    var startTime = Float.NaN
    var endTime = Float.NaN
    var offset: Vector2? = null

    @JvmOverloads
    constructor(animName: String, queue: Boolean = false, loop: Boolean = false) : this(listOf(animName), queue, loop) {}

    /**
     * Only a single animation may loop; two or more animations with loop set fail the require
     * check.
     */
    constructor(animations: List<String>, queue: Boolean, loop: Boolean) {
        require(animations.isNotEmpty())
        require(animations.size == 1 || !loop) { "loop is not supported for multiple animations" }
        this.animations = animations
        this.queue = queue
        this.loop = loop
    }

    override fun describe(): String {
        return "playAnimation([${animations.joinToString(",")}], queue=${queue}, loop=$loop)"
    }

    override fun update(dt: Float) {
        startCallback?.invoke()
        if (loop) return
        waitTrackThen(0, dt) {
            val velocity = owner.movementController.velocity
            velocity.data[0] = 0f
            velocity.data[1] = 0f
            velocity.data[2] = 0f
        }
        val offset = this.offset
        if (offset != null) {
            val delta = owner.toImageSpace(offset).sub(owner.toImageSpace(startPosition))
            val target = owner.toImageSpace(owner.worldPosition).sub(owner.toImageSpace(startPosition))
            val length = sqrt(delta.data[0] * delta.data[0] + delta.data[1] * delta.data[1])
            val from = delta.scale(length)
            // The test divides the dot product of the scaled delta and the actor's displacement by
            // the delta length (floored at 1e-6) and compares it with 1; an offset at the start
            // point (length under 1e-6) completes at once.
            if ((from.data[0] * target.data[0] + from.data[1] * target.data[1]) / max(length, 1e-6f) >= 1f || length < 1e-6f) {
                complete()
            }
        }
    }

    override fun start() {
        startPosition = owner.worldPosition
        // Only the first animation gets queue, startTime and finishOnEnd; every later one is
        // always queued behind it with only endTime.
        owner.trackManager.playOnTrack(0, AnimParams(name = animations[0], loop = loop, queue = queue, startAt = startTime, endAt = endTime, onEnd = finishOnEnd))
        for (i in 1 until animations.size) {
            owner.trackManager.playOnTrack(0, AnimParams(name = animations[i], loop = loop, queue = true, endAt = endTime))
        }
    }
}
