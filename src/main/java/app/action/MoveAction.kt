/*
 * Walks an actor to a graph node, optionally shifted by an offset, by driving Spine animations on
 * track 0 and pushing the movement controller each frame. start checks the flags and picks the
 * offset for MOVE and MOVE_RANDOM_OFFSET. startMove then either plays a turn animation, which
 * continues through onFlipComplete or onMoveComplete, or goes straight to the move loop in
 * playMoveAnimation. Each update measures progress along the start-to-target line in image space
 * and steers with a force toward the target. The command completes on arrival, when track 0 is
 * empty, or after an interruption at the next half cycle; startPosition is written in startMove
 * and read in update, so start must run first.
 */
package app.action

import app.behavior.ScriptHuman
import app.character.ActorScript
import app.character.CommandQueue
import geom.Vector2
import app.ixritix.AnimParams
import app.ixritix.IxriTix
import util.DirectionUtil
import rs.core.severe
import rs.core.warning
import rs.lib.mp.spine.SpineTrackEntry
import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.sqrt

open class MoveAction : ActorCommand {

    /**
     * Node index looked up through owner.nodes; offset is added to that node's position to get the
     * target.
     */
    val destination: Int
    var moveType: MoveMode
        private set
    /**
     * When true, arriving does not end the command at once: update stops the loop and keeps moving
     * until the current animation cycle finishes. start rejects it together with exact.
     */
    private var waitCycle = false
    private var directional = false
    /**
     * Set once waitCycle has turned looping off; from then on update steers straight along the
     * actor's facing instead of toward the target.
     */
    private var loopDone = false
    /**
     * Track phase, as elapsed cycles, at the last boundary reported by checkLoopWrap.
     */
    private var lastPhase = 0f
    private var exact = false
    private var randomRadius = 0f
    var offset: Vector2
    /**
     * World position when startMove ran; update measures progress from it.
     */
    protected var startPosition: Vector2

    init {
        offset = Vector2()
        startPosition = Vector2(0f)
    }

    constructor(destination: Int, moveType: MoveMode) {
        this.destination = destination
        this.moveType = moveType
    }

    constructor(destination: Int, offset: Vector2) : this(destination, MoveMode.MOVE_OFFSET) {
        this.offset = offset
    }

    /**
     * Turning exact on also switches moveType to MOVE_OFFSET_EXACT; turning it off leaves moveType
     * unchanged.
     */
    fun setExact(value: Boolean) {
        this.exact = value
        if (value) {
            this.moveType = MoveMode.MOVE_OFFSET_EXACT
        }
    }

    fun setWaitCycle(value: Boolean) {
        this.waitCycle = value
    }

    /**
     * Returns false only when the actor is busy and would have to turn, in which case start
     * completes the command without moving; every other path starts an animation and returns true.
     */
    protected open fun startMove(destination: Int): Boolean {
        owner.actor.setVisible(true)
        startPosition = owner.worldPosition
        var target = owner.nodes.getNode(destination).position
        target = target.add(offset)
        var delta = owner.getImageDelta(startPosition, target)
        val direction = delta.normalized()
        // A slightly negative y still counts as forward, so near-horizontal moves use the forward
        // animations.
        val moveForward = direction.data[1] > -0.1f
        val moveRight = DirectionUtil.directionOf(delta.data[0])
        val turn = moveRight != owner.direction
        if (directional) {
            val angle = owner.getAnimationAngleForTrack(owner.actor.mainTrackEntry)
            val animationName = owner.getAnimationByAngle(angle.toFloat(), moveForward)
            val trackEntry = checkNotNull(owner.trackManager.playOnTrack(0, AnimParams(animationName)))
            owner.actor.adjustTrackTime(animationName, trackEntry)
            return true
        }
        if (owner.isBusy && turn) {
            return false
        }
        // The angle is measured from the horizontal as acos of |x| in degrees, so x of 1 gives 0
        // and x of 0 gives 90.
        if (owner.actor.turnAnimationFound && turn) {
            val radians = Math.acos(abs(direction.data[0]).toDouble())
            val angle = radians.toFloat() * 57.29578f
            val animationName = owner.getAnimationByAngle(angle, moveForward)
            val turnAnimationNames = owner.getTurnAnimationNames(owner.actor.trackNames[0], animationName)
            if (turnAnimationNames != null) {
                val hasAnimation = owner.spineObject.state.hasAnimation(turnAnimationNames[0])
                if (hasAnimation) {
                    var trackEntry: SpineTrackEntry? = null
                    // When a second turn name exists, its entry replaces the transition's entry,
                    // so the completion callback fires after the last animation played.
                    trackEntry = owner.runTransitionAnimations(owner.actor.trackNames[0], turnAnimationNames[0], false)
                    if (turnAnimationNames.size > 1) {
                        trackEntry = owner.trackManager.playOnTrack(0, AnimParams(turnAnimationNames[1], false, true))
                    }
                    if (trackEntry != null) {
                        trackEntry.runOnComplete { onFlipComplete(turnAnimationNames, delta) }
                    }
                    return true
                }
                if (owner.debugLogging || owner.actor.isDebug) {
                    warning("=== WARNING: ${owner.actor.getName()}: no full flip animation found from: \"${owner.actor.trackNames[0]}\" to \"${animationName}\". Animation can look weird")
                }
            }
            // Reached when there are no turn names or the first one is missing from the skeleton.
            owner.runOrCallback(moveForward, animationName) { onMoveComplete(delta) }
        } else {
            // Either no turn is needed or no turn animation exists, so the facing is set directly.
            owner.direction = moveRight
            playMoveAnimation(delta)
        }
        return true
    }

    /**
     * Runs when the turn animation ends. It flips the facing and, for the default turn, resets
     * horizontal velocity to full speed in the new direction: speed 2, sign -1 and speedScale 0.5
     * give -4, which is then multiplied by walkScale for walk.
     */
    private fun onFlipComplete(animationNames: Array<String>, delta: Vector2) {
        val from = animationNames[0]
        owner.direction = DirectionUtil.opposite(owner.direction)
        if (from == owner.actor.defaultAnimation + "/turn") {
            val velocity = owner.movementController.velocity
            velocity.data[0] = owner.speed * DirectionUtil.sign(owner.direction).toFloat() / owner.movementController.speedScale
            if (owner.actor.defaultAnimation == "walk") {
                velocity.data[0] = velocity.data[0] * owner.actor.walkScale
            }
        }
        playMoveAnimation(delta)
    }

    private fun onMoveComplete(delta: Vector2) {
        playMoveAnimation(delta)
    }

    /**
     * True when the track has crossed a whole or half cycle since lastPhase. Starting near 0,
     * phase 0.3 gives false and phase 0.6 gives true and stores 0.6. Phase 1.1 then gives loops 1
     * and diff -0.4, so it is true again.
     */
    private fun checkLoopWrap(track: SpineTrackEntry): Boolean {
        val phase = (track.getTrackTime() / track.getTrackDuration()).toFloat()
        val loops = floor(phase)
        val current = phase - loops
        val diff = lastPhase - loops
        if (diff < 0f && current >= 0f || diff < 0.5f && current >= 0.5f) {
            lastPhase = phase
            return true
        }
        return false
    }

    private fun playMoveAnimation(delta: Vector2) {
        // ms gathers diagnostics that are used only in the exception thrown when no animation can
        // be found.
        var ms = ("\ncmd=" + describe())
        ms += "\nmoveMode=" + owner.actor.defaultAnimation
        ms += "\nrenderer=" + owner.landscapeView.renderer.name
        ms += "\nactor=" + owner.actor.getName()
        ms += "\ndisposed=" + owner.actor.isDisposed
        ms += "\nskeleton=" + owner.actor.spineObject.getSkelHash()
        ms += "\nhandle=" + owner.actor.spineObject.getHandle()
        ms += "\nisLoaded=" + owner.actor.spineObject.isLoaded()
        ms += "\nuseOmnidirectionalMovement=" + owner.actor.from45AnimationFound

        var animName = owner.actor.defaultAnimation + "/default"
        ms += "\ntrying #1 animName=\"${animName}\"..."
        // With 45-degree animations the name comes from the same angle as in startMove.
        if (owner.actor.from45AnimationFound) {
            val direction0 = delta.normalized()
            val moveForward = direction0.data[1] > -0.1f
            val radians = Math.acos(abs(direction0.data[0]).toDouble())
            val angle = radians.toFloat() * 57.29578f
            val directionWalkName = owner.getAnimationByAngle(angle, moveForward)
            if (directionWalkName != animName) {
                animName = directionWalkName
            }
            ms += "\nomni movement. directionWalkName=${directionWalkName} animName=\"${animName}\" ang=${angle} isFront=${moveForward}"
        }
        if (owner.spineObject.state.hasAnimation(animName)) {
            val entry = owner.actor.trackNames[0]
            // onFinish logs only when no transition was given between two animations of the
            // default family.
            val movementAnimation = checkNotNull(
                owner.runTransitionAnimations(
                    cur = entry,
                    next = animName,
                    loop = true,
                    onFinish = { given ->
                        if (!given
                                && owner.actor.trackNames[0].startsWith(owner.actor.defaultAnimation + "/")
                                && animName.startsWith(owner.actor.defaultAnimation + "/")
                        ) {
                            severe("=== ${owner.actor.getName()}: no transition from : \"${owner.actor.trackNames[0]}\" to \"${animName}\". Animation can look weird")
                        }
                    }
                )
            )
            owner.actor.adjustTrackTime(animName, movementAnimation)
            owner.stopped = false
            return
        }
        ms += "\nfailed with animName=\"${animName}\""
        // Fallbacks mark the actor as stopped; only the proper move loop above clears stopped.
        animName = if (owner.direction == 1) "walk_normal" else "walk_flip"
        ms += "\ntrying #2 animName=\"${animName}\"..."
        if (owner.spineObject.state.hasAnimation(animName)) {
            owner.trackManager.playOnTrack(0, AnimParams(animName))
            owner.stopped = true
            return
        }
        ms += "\nfailed with animName=\"${animName}\""
        // Last resort is the base animation; if that is absent too, the command fails with the
        // collected diagnostics.
        animName = owner.actor.getBaseAnimation()
        ms += "\ntrying #3 animName=\"${animName}\"..."
        val hasAnimation = owner.spineObject.state.hasAnimation(animName)
        if (!hasAnimation) {
            ms += "\nfailed with animName=\"${animName}\""
            val displayName = owner.actor.getName()
            throw IllegalStateException(displayName + ".setState() Can't find animation to move" + ms)
        }
        owner.trackManager.playOnTrack(0, AnimParams(animName))
        owner.stopped = true
    }

    /**
     * Produces strings such as move(dst=3, MOVE, waitCycle), adding the offset only for the two
     * offset modes.
     */
    override fun describe(): String {
        var result = "dst=" + destination + ", " + moveType
        val moveType = moveType
        if (moveType == MoveMode.MOVE_OFFSET || moveType == MoveMode.MOVE_OFFSET_EXACT) {
            result += ", offset=" + offset
        }
        if (exact) {
            result += ", exact"
        }
        if (waitCycle) {
            result += ", waitCycle"
        }
        return "move($result)"
    }

    override fun update(dt: Float) {
        val track = owner.spineObject.state.getCurrent(0)
        // An empty track 0 ends the move at once.
        if (track == null) {
            complete()
            return
        }
        // After an interruption the move stops at the next whole or half cycle of the animation.
        if (onRun()) {
            if (checkLoopWrap(track)) {
                complete()
                return
            }
        }
        // Progress is the projection of the displacement since start onto the unit start-to-target
        // direction, all in image space.
        val fromPosition = owner.worldPosition
        val target = getTargetPosition(owner)
        val targetImageDelta = owner.toImageSpace(target)
        val imageFrom = owner.toImageSpace(startPosition)
        val fromImageDelta = owner.toImageSpace(fromPosition).sub(owner.toImageSpace(startPosition))
        val fromToTarget = targetImageDelta.sub(imageFrom)
        val fromToTargetDistance = sqrt(fromToTarget.data[0] * fromToTarget.data[0] + fromToTarget.data[1] * fromToTarget.data[1])
        val fromTargetDirection = fromToTarget.div(fromToTargetDistance)
        val distanceOnPathToTarget = fromTargetDirection.data[0] * fromImageDelta.data[0] + fromTargetDirection.data[1] * fromImageDelta.data[1]

        var extraDistance = 0.0f
        // If the first MoveAction in the queue is not exact and inertia is on, arrival is declared
        // trackSpeed earlier so the actor can coast the rest of the way.
        val currentMoveAction = owner.commandQueue.getCommands().firstOrNull { it is MoveAction } as MoveAction?
        val isNextCommandMoveMode = owner.movementController.inertiaMode == IxriTix.InertiaMode.INERTIA
                && currentMoveAction != null
                && currentMoveAction.moveType != MoveMode.MOVE_OFFSET_EXACT
        if (isNextCommandMoveMode) {
            extraDistance = owner.actor.trackSpeed
        }
        // With distance 100, extra 10 and 95 travelled, 95/90 is at least 1, so the move has
        // arrived. The max keeps the divisor positive when extra exceeds the distance, and the
        // second test catches a zero-length path, where the direction is NaN and the ratio test
        // fails.
        if (distanceOnPathToTarget / Math.max(fromToTargetDistance - extraDistance, 0.000001f) >= 1.0f || fromToTargetDistance < 0.000001f) {
            if (waitCycle && !loopDone) {
                loopDone = true
                // Ends looping and folds the track time into the current cycle, so the track
                // completes at the end of this cycle rather than after the looped time already
                // built up.
                track.setLoop(false)
                track.setTrackTime(track.getTrackTime() % track.getTrackDuration())
            }
            if (!waitCycle || track.isComplete()) {
                owner.movementController.clampToBounds(dt)
                // Exact moves snap to the target and zero the velocity so no inertia carries them
                // past.
                if (moveType == MoveMode.MOVE_OFFSET_EXACT) {
                    owner.actor.setWorldPositionXZ(target)
                    val velocity = owner.movementController.velocity
                    velocity.data[0] = 0.0f
                    velocity.data[1] = 0.0f
                    velocity.data[2] = 0.0f
                }
                owner.onSetIndex(destination)
                complete()
                return
            }
        }
        val targetDirection: Vector2
        // Once the cycle wait has begun, the actor keeps going along its facing rather than homing
        // on the target.
        targetDirection = if (loopDone) {
            Vector2(DirectionUtil.sign(owner.actor.direction).toFloat(), 0.0f)
        } else {
            target.sub(fromPosition).normalized()
        }
        val scaledDirection = targetDirection.scale(owner.actor.currentSpeed)
        // The perpendicular (-y, x) to the heading, scaled by the distance offset and the facing
        // sign, shifts the force sideways.
        val distanceVertical = Vector2(-targetDirection.data[1], targetDirection.data[0])
        val distanceVerticalScaled = distanceVertical.scale(owner.getDistanceOffset() * DirectionUtil.sign(owner.direction).toFloat())
        val offsetTargetPosition = scaledDirection.add(distanceVerticalScaled)
        val currentHuman = owner as? ScriptHuman
        // For a ScriptHuman playing one of its direction animations, a force that would move
        // against the facing in image x gets its x mirrored. Below 45 degrees its vertical part is
        // also dropped, so the actor does not slide backwards against the animation.
        if (currentHuman != null && !directional && !currentHuman.stopped && currentHuman.directionAnims.contains(track.getAnimationName())) {
            val actorDirection = DirectionUtil.sign(currentHuman.actor.direction)
            val worldPos = currentHuman.worldPosition
            val targetDelta = currentHuman.getImageDelta(worldPos, worldPos.add(offsetTargetPosition))
            val actorDirectionNew = Math.signum(targetDelta.data[0]).toInt()
            if (actorDirection != actorDirectionNew) {
                offsetTargetPosition.data[0] = -offsetTargetPosition.data[0]
                val angle = Math.abs(currentHuman.getAnimationAngleForTrack(track))
                if (angle < 45) {
                    offsetTargetPosition.data[1] = 0.0f
                }
            }
        }
        owner.movementController.applyForce(offsetTargetPosition, owner.movementController.speedScale, dt)
        owner.movementController.clampToBounds(dt)
    }

    override fun start() {
        if (waitCycle && exact) {
            throw IllegalArgumentException("waitForCycleEnd and isExact are mutually exclusive")
        }
        if (!owner.actor.started) {
            throw IllegalArgumentException("Actor ${owner.actor.name} is not spawned")
        }
        // Float.MIN_VALUE is the smallest positive float, so checkLoopWrap starts counting from
        // the beginning of the first cycle.
        this.lastPhase = Float.MIN_VALUE
        when (moveType) {
            // Random and plain moves clear busy and pick their offset here; the offset modes keep
            // the offset they were given.
            MoveMode.MOVE_RANDOM_OFFSET -> {
                owner.isBusy = false
                offset = Vector2.random(randomRadius)
            }
            MoveMode.MOVE -> {
                owner.isBusy = false
                offset = Vector2()
            }
            else -> {}
        }
        if (!startMove(destination)) {
            complete()
        }
    }

    /** True once the move was interrupted: it then ends at the next half-cycle boundary. */
    private fun onRun() = interrupted

    /**
     * Re-read on every update, so the target follows the node's current position.
     */
    fun getTargetPosition(s: ActorScript): Vector2 {
        return s.nodes.getNode(destination).position.add(offset)
    }

    enum class MoveMode {
        MOVE,
        MOVE_OFFSET,
        MOVE_RANDOM_OFFSET,
        MOVE_OFFSET_EXACT
    }
}
