/*
 * Expands one go request into smaller commands, inserts them at the front of the owner's queue,
 * then completes inside start. It measures the horizontal gap to the destination and picks any
 * gait transition, turn or start-move step. The movement is wrapped in SetBusyCommand(true) and
 * SetBusyCommand(false). It then chooses either a plain offset move or an approach that leaves
 * room for the stop animation's travel. The setters only take effect if they are called before
 * start, because start reads every flag once.
 */
package app.action

import app.behavior.ScriptHuman
import util.DirectionUtil
import geom.Vector2
import poses.AnimalBehavior
import kotlin.math.abs
import kotlin.math.sign

class GoCommand(
    private val trackIndex: Int,
    private val offset: Vector2
) : ActorCommand() {
    private var stop = false
    private var exact = false
    private var waitCycle = false
    private var returnToWalk = false
    private var turnDirection = 0
    private var destPoint = Vector2()

    /**
     * A trackIndex of -1 marks an absolute destination; describe and start branch on it.
     */
    constructor(dstPoint: Vector2) : this(-1, Vector2()) {
        destPoint = dstPoint
    }

    override fun describe(): String =
        if (trackIndex == -1) "go($destPoint, stop=$stop, exact=$exact, waitCycle=$waitCycle)"
        else "go($trackIndex, offset=$offset, stop=$stop, exact=$exact, waitCycle=$waitCycle)"

    override fun start() {
        require(owner.actor.started) { "Actor ${owner.actor.name} is not spawned"}
        val list = ArrayList<ActorCommand>()
        // For an absolute destination the index is -1, so node 0 is the reference and off is the
        // destination relative to it; a MOVE_OFFSET from node 0 then lands on destPoint.
        val track = trackIndex.coerceAtLeast(0)
        val off = if (trackIndex < 0) destPoint - owner.nodes.getNode(track).position else offset
        val finalDestination = if (trackIndex < 0) destPoint else owner.nodes.getNode(trackIndex).position + off

        // Only x decides direction and arrival; the vertical gap is ignored here.
        val toDstX = finalDestination.data[0] - owner.worldPosition.data[0]
        val moveDir = DirectionUtil.directionOf(toDstX)
        val needTurn = moveDir != owner.direction
        // a final direction was requested and differs from the move direction
        val needFinalTurn = turnDirection != 0 && moveDir != turnDirection

        if (!needFinalTurn) {
            // Example: without exact, a target 4 units away completes at once and inserts nothing,
            // not even the busy markers; with exact, only a gap under 1e-6 does.
            val tolerance = if (exact) 1e-6f else 5f
            if (abs(toDstX) < tolerance) {
                complete()
                return
            }
        }

        // The gait is track 0's animation name up to the first slash, so "run/x" gives "run"; an
        // empty name falls back to the default animation.
        var currentGait = owner.actor.trackNames[0].substringBefore('/')
        if (currentGait.isEmpty()) currentGait = owner.actor.defaultAnimation

        // Example: turning while track 0 plays run with walk as the default queues run/run_walk
        // first, with its offset set to the final destination.
        if (needTurn && owner.trackManager.isTrackActive(0) &&
            (currentGait == "walk" || currentGait == "run") && owner.actor.defaultAnimation != currentGait) {
            when(owner.actor.defaultAnimation) {
                "walk" -> {
                    val action = PlayAnimationAction("run/run_walk")
                    action.offset = finalDestination
                    list += action
                }
                "run" -> {
                    val action = PlayAnimationAction("run/walk_run")
                    action.offset = finalDestination
                    list += action
                }
            }
        }

        // Starting from idle, stand or an empty gait adds a start-move step, but only when no turn
        // was queued.
        if (needTurn) addTurnCommand(list, moveDir)
        else if (currentGait == "idle" || currentGait == "stand" || currentGait.isEmpty()) {
            list += StartMoveCommand(owner.actor.defaultAnimation == "run")
        }
        list += SetBusyCommand(true)

        if (!stop) {
            val mv = MoveAction(track, MoveAction.MoveMode.MOVE_OFFSET)
            mv.setExact(exact)
            mv.offset = off
            list += mv
            if (needFinalTurn) addTurnCommand(list, turnDirection)
        } else {
            // Prefers the gait's stop animation and falls back to its end animation; stopDistance
            // is how far that animation travels.
            val stopAnimName = owner.actor.defaultAnimation + "/stop"
            val correctedAnimName = if (owner.spineObject.state.hasAnimation(stopAnimName)) stopAnimName else owner.actor.defaultAnimation + "/end"
            val stopDistance = owner.actor.animationDistance(correctedAnimName)
            // Example: toDstX 100 and stopDistance 30 give -30; an exact stop scales this to -42.
            var stopMoveDistance = -sign(toDstX) * stopDistance
            if (exact) {
                stopMoveDistance *= 1.4f
            }

            if (needFinalTurn) {
                val mv = MoveAction(track, MoveAction.MoveMode.MOVE_OFFSET)
                mv.setWaitCycle(true)
                // With a final turn, the move goes past the target by the stop distance; for
                // example, off.x 100 with stopMoveDistance -30 gives 130.
                mv.offset = Vector2(off.data[0] - stopMoveDistance, off.data[1])
                list += mv
            } else {
                // When the target is nearer than the stop distance, no approach move is added and
                // the stop animation alone covers the gap.
                if (abs(toDstX) > abs(stopMoveDistance)) {
                    val mv = MoveAction(track, MoveAction.MoveMode.MOVE_OFFSET)
                    mv.setWaitCycle(waitCycle && !exact)
                    // Example: off.x 100 with stopMoveDistance -30 moves to 70, leaving the last
                    // 30 units to the stop animation.
                    mv.offset = Vector2(off.data[0] + stopMoveDistance, off.data[1])
                    list += mv
                }
            }

            if (needFinalTurn) addTurnCommand(list, turnDirection)
            if (needFinalTurn && exact) list.add(MoveAction(track, Vector2(off.data[0] - stopMoveDistance, off.data[1])))

            // A gap shorter than the stop distance passes a ratio below 1 as trimFactor, so 15 of
            // 30 gives 0.5 and StopMoveCommand shortens its animation.
            if (exact && abs(toDstX) < stopDistance) {
                list += StopMoveCommand(exact, finalDestination.data[0], abs(toDstX) / stopDistance)
            } else {
                list += StopMoveCommand(exact, finalDestination.data[0])
            }
        }

        // The cycle wait is only added after a plain, inexact move.
        if (!stop && !exact && waitCycle) {
            val cycleCommand = WaitTracksCommand()
            cycleCommand.setWaitCycle(true)
            list.add(cycleCommand)
        }

        // currentGait is the gait read at start, before any inserted command has run.
        if (returnToWalk && currentGait == "run") {
            list.add(PlayAnimationAction("run/run_walk"))
            list.add(ModeCommand("walk"))
        }

        list += SetBusyCommand(false)
        // Index 0 puts the expansion ahead of anything already queued.
        owner.commandQueue.insertCommands(0, list)
        // GoCommand only expands into other commands and completes inside start.
        complete()
    }

    /**
     * Only AnimalBehavior and ScriptHuman owners get a turn; any other owner adds nothing to the
     * list.
     */
    private fun addTurnCommand(list: MutableList<ActorCommand>, newDirection: Int) {
        when (val script = owner) {
            is AnimalBehavior -> list += script.TurnAction(newDirection)
            is ScriptHuman -> list += script.TurnAction(newDirection)
        }
    }

    fun setExact(value: Boolean) {
        exact = value
    }

    fun setTurnDirection(direction: Int) {
        turnDirection = direction
    }

    fun setWaitCycle(value: Boolean) {
        waitCycle = value
    }

    fun setReturnToWalk(value: Boolean) {
        returnToWalk = value
    }

    fun setStop(value: Boolean) {
        stop = value
    }

}
