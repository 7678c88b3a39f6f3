/*
 * Runs the cow's pasture wandering and its part in grandma's milking. doStart places the hidden
 * cow according to startType and startMode, queues an entry walk, then subscribes to the two
 * milking events; each event cancels the queue and queues either the milking moves or the walk
 * away. When the queue needs more, selectNextCommands chooses between idling while milking,
 * leaving after 180, routing to another pasture node, or a series of grazing steps. doTick and the
 * step commands call CowActor.updateAnimationState(2) so overlays fire during delays, moves, stays
 * and steps, and doFinish stops them.
 */
package cow.behavior

import app.action.ActorCommand
import app.action.DelayCommand
import app.action.FinishBehavior
import app.action.MoveAction
import app.action.RouteToNodeAction
import app.action.StayBehavior
import app.action.StopMoveCommand
import app.ixritix.AnimParams
import app.ixritix.IxriTix
import events.EventQueue
import geom.Vector2
import kotlin.math.min
import kotlin.random.Random
import common.Config
import poses.AnimalBehavior
import rs.core.log
import util.WeightedRandom
import app.grandma.GrandmaMilkCow

class CowWanderScript(owner: IxriTix, private val startType: Int) : CowBehavior(owner), EventQueue.EventListener {
    companion object {
        /**
         * Seconds between track-1 overlays in CowActor; because the fraction is truncated, it
         * yields 8 to 11 s.
         */
        val PAUSE_RANGE = 8f..12f
    }

    /**
     * Set once the cow has been placed, or once its move to the milk spot is queued and started;
     * selectNextCommands waits for it while milking.
     */
    var milkReady = false
        private set
    /**
     * Counts moos in the current milking to raise the big-moo odds; reset on each cow_init_milk.
     */
    private var milkTicks = 0
    private var milking = false
    private val cowActor = owner as CowActor
    private var startMode: String? = null

    init {
        // Wandering is restricted to the first 25 pasture nodes, with grandma's milking spot (25).
        nodes = gameContext.routes().select(gameContext.pastureNodeIds.take(25) + 25)
    }

    override val walkRunAnimations: Set<String> get() {
        return super.walkRunAnimations + setOf("pasture/default_1_step", "pasture/default_2_step")
    }

    /** Makes the queue start on the commands just added, then runs [onStarted]. */
    private fun ensureStartedThen(onStarted: () -> Unit) {
        commandQueue.ensureStarted()
        onStarted()
    }

    fun handleMilkEvent(event: EventQueue.Event) {
        if (debugLogging || actor.isDebug) {
            log("===${actor.name}.onEvent(${event.name})")
        }

        val eventName = event.name
        when (eventName) {
            "cow_init_milk" -> {
                // event.script must be a GrandmaMilkCow, otherwise the cast throws.
                val flags = event.value.toUInt()
                val script = event.script
                val milkScript = script as GrandmaMilkCow

                milking = true
                milkReady = false
                milkTicks = 0

                // Drops whatever the cow was doing so the milking commands run next.
                commandQueue.cancelAll()

                val firstFlag = flags and 1u
                val offsetX = -80f
                // Bit 0 of the event value places the cow at once at the milk node position plus
                // the spot offset, 80 to the left, with cleared tracks and a stay, so it is ready
                // straight away.
                if (firstFlag != 0u) {
                    actor.setWorldPositionXZ(gameContext.routes().getNode(milkScript.milkNode).position.add(milkScript.milkSpotOffset()).add(Vector2(offsetX, 0f)))
                    trackManager.clearTracks()
                    direction = 2
                    enqueueCommand(StayBehavior(true))
                    commandQueue.ensureStarted()
                    milkReady = true
                } else {
                    // Otherwise the cow walks there. The x offset is +80 for node 25 and -80
                    // elsewhere, added to the spot offset's x. For node 25, the cow is first
                    // placed at node 11 shifted by (-190, -100).
                    val moveOffsetX = when {
                        milkScript.milkNode == 25 -> 80f
                        else -> offsetX
                    }
                    val d = Vector2(moveOffsetX + milkScript.milkSpotOffset().data[0], 0f)
                    if (milkScript.milkNode == 25) {
                        actor.setWorldPositionXZ(nodes.getNode(11).position.add(Vector2(-190f, -100f)))
                        direction = 2
                        enqueueCommand(MoveAction(milkScript.milkNode, d))
                        enqueueCommand(StopMoveCommand())
                        commandQueue.ensureStarted()
                    } else {
                        enqueueCommand(RouteToNodeAction(milkScript.milkNode, d, true))
                        enqueueCommand(StopMoveCommand())
                    }

                    ensureStartedThen {
                        milkReady = true
                    }
                }
            }

            "cow_finish_milk" -> {
                // Ends milking with a big moo and a head animation, then moves to node 31.
                milking = false
                commandQueue.cancelAll()
                enqueueCommand(MooAction("idle/moo_2_big"))
                enqueuePlayAnimation("walk/default_head")
                enqueueCommand(MoveAction(31, MoveAction.MoveMode.MOVE))
            }
        }
    }

    fun setStartMode(startMode: String?) {
        this.startMode = startMode
    }

    /**
     * Unsubscribes before the base finish, then stops the overlay tracks.
     */
    override fun doFinish() {
        scriptQueue.unsubscribe(this)
        super.doFinish()
        cowActor.updateAnimationState(1)
    }

    override fun doStart() {
        // Hidden while placed; only the far_graze start makes it visible again here.
        actor.isVisible = false
        speed = cowActor.walkRange
        stopMovement()
        when (startType) {
            0 -> {
                if (startMode == "far_graze") {
                    // far_graze starts at x 700 on the last pasture node's z and does five slow
                    // step pairs with 5 s pauses; selectNextCommands adds nothing in this mode.
                    actor.worldZ = nodes.getNode(gameContext.pastureNodeIds.last()).position.data[1]
                    actor.worldX = 700f

                    direction = 1
                    enqueueCommand(SlowWalkAction())
                    for (i in 0 until 5) {
                        enqueueCommand(WalkStep1Action())
                        enqueueCommand(DelayCommand(5000))
                        enqueueCommand(WalkStep2Action())
                        enqueueCommand(DelayCommand(5000))
                    }
                } else {
                    direction = 1
                    actor.worldZ = nodes.getNode(gameContext.pastureNodeIds.last()).position.data[1]
                    actor.worldX = actor.getXOffViewport(2)

                    // Walks the pasture ids in order and keeps the last one before the first node
                    // at or beyond the cow's x; the result is 39 if the first node already is.
                    val target = run {
                        var target = 39
                        for (i in gameContext.pastureNodeIds) {
                            if (nodes.getNode(i).position.data[0] >= actor.worldX) break

                            target = i
                        }

                        target
                    }

                    enqueueCommand(MoveAction(target, MoveAction.MoveMode.MOVE))
                    enqueueCommand(SlowWalkAction())
                }
            }

            1 -> {
                direction = 2
                actor.worldZ = nodes.getNode(gameContext.pastureNodeIds.last()).position.data[1]
                actor.worldX = actor.getXOffViewport(1)

                // Same scan from the other end: keeps the last id visited before the first node at
                // or left of the cow's x, or 31.
                val target = run {
                    var target = 31
                    for (i in gameContext.pastureNodeIds.reversed()) {
                        if (nodes.getNode(i).position.data[0] <= actor.worldX) break

                        target = i
                    }

                    target
                }

                enqueueCommand(MoveAction(target, MoveAction.MoveMode.MOVE))
                enqueueCommand(SlowWalkAction())
            }

            2 -> {
                actor.setWorldPositionXZ(nodes.getNode(11).position)
                actor.worldX -= 150f
                direction = 2
                enqueueCommand(RouteToNodeAction(42))
            }

            else -> throw IllegalArgumentException("Unknown start type: $startType")
        }

        super.doStart()

        scriptQueue.subscribe("cow_init_milk", this)
        scriptQueue.subscribe("cow_finish_milk", this)

        if (startMode == "far_graze") {
            actor.isVisible = true
        }
    }

    override fun doTick(l: Long) {
        super.doTick(l)
        // The tick length arrives in milliseconds and is converted to seconds for the force step.
        val t = 0.001f * l
        if (commandQueue.currentCommand is DelayCommand) {
            movementController.applyForce(Vector2(0f), 6f, t)
            cowActor.updateAnimationState(2)
        }

        // Overlays are updated during delays, moves and stays; the step commands update them
        // themselves.
        if (commandQueue.currentType == MoveAction::class || commandQueue.currentCommand is StayBehavior) {
            cowActor.updateAnimationState(2)
        }
    }

    override val speedScale get() = Config.timeSpeed

    override fun onEvent(o: Any) {
        handleMilkEvent(o as EventQueue.Event)
    }

    override fun selectNextCommands() {
        // far_graze relies only on the commands queued in doStart.
        if (startMode == "far_graze") return

        if (milking) {
            // Adds nothing until the cow is ready, nor while grandma_milking is queued.
            if (!milkReady) return
            if (!scriptQueue.contains("grandma_milking")) {
                // Half the time a head animation is queued instead of a moo, and no moo is
                // counted.
                val r = Random.nextFloat()
                if (r < 0.5f) {
                    enqueuePlayAnimation("walk/default_head")
                    return
                }

                // The big-moo chance grows by 0.2 per moo, capped at 0.8: the first moo has 0.2,
                // the fourth and later ones 0.8.
                milkTicks++
                val c = min(0.8f, 0.2f * milkTicks)
                val p = Random.nextFloat()
                if (p < c) {
                    enqueueCommand(MooAction("idle/moo_2_big"))
                } else {
                    enqueueCommand(MooAction("idle/moo_1"))
                }
            }

            return
        }

        // Once elapsed exceeds 180, the cow turns to direction 2 if needed, routes to node 32 and
        // ends the script.
        if (elapsed > 180f) {
            if (direction == 1) {
                enqueueCommand(TurnAction(2))
            }

            enqueueCommand(RouteToNodeAction(32))
            enqueueCommand(FinishBehavior())
            return
        }

        // Weights 2 and 1 pick a route about two thirds of the time and a grazing series one
        // third.
        val weightedRandom = WeightedRandom(arrayOf(Pair(2f, 0), Pair(1f, 1)))
        when (weightedRandom.pick()) {
            0 -> {
                val pastureNodes = gameContext.pastureNodeIds.toList()
                val index = nodes.nearestIndex(worldPosition, pastureNodes)
                var target = index
                // Redraws until the target differs from the nearest result, so the cow goes
                // somewhere new; this needs more than one distinct id to end.
                while (target == index) {
                    target = gameContext.pastureNodeIds.random(Random)
                }

                enqueueCommand(RouteToNodeAction(target))
                enqueueCommand(StopMoveCommand())
            }

            1 -> {
                var i = 0
                while (i < 7) {
                    enqueueCommand(WalkStep1Action())
                    // nextInt excludes the upper bound, so each pause is 2000 to 9999 ms; seven
                    // pairs are followed by a head-up.
                    val pause = random.nextInt(2000, 10000)
                    enqueueCommand(DelayCommand(pause))
                    enqueueCommand(WalkStep2Action())
                    val pause2 = random.nextInt(2000, 10000)
                    enqueueCommand(DelayCommand(pause2))
                    i++
                }

                enqueueCommand(HeadUpAction())
            }
        }
    }

    inner class SlowWalkAction : ActorCommand() {
        private val actionName = "setSlowWalk"

        override fun describe() = actionName

        override fun start() {
            // Slows later walking to 0.6 and, if the cow is already walking, retimes the current
            // walk entry so the change shows at once; the command completes inside start.
            actor.walkScale = 0.6f
            if (actor.trackNames[0] == "walk/default") {
                actor.trackEntries[0]?.let {
                    it.timeScale = speedScale * actor.walkScale
                }
            }

            complete()
        }
    }

    inner class HeadUpAction : ActorCommand() {
        private val actionName = "walkPastureStop"

        override fun describe() = actionName

        override fun start() {
            // Track 2 is also the grass-pinching overlay track; update waits for it to finish.
            trackManager.playOnTrack(2, AnimParams("idle/head_up", false))
        }

        override fun update(f: Float) {
            waitTrackThen(2, f)
        }
    }

    inner class WalkStep1Action : ActorCommand() {
        private val actionName = "walkStep1"

        override fun describe() = actionName

        override fun start() {
            trackManager.playOnTrack(0, AnimParams("pasture/default_1_step", false))
            // Backdates overlay timer 2 with a zero pause so grass pinching can start during this
            // step.
            cowActor.resetOverlayTimer(2)
        }

        override fun update(f: Float) {
            // Waits for track 0 to end while keeping the overlays running.
            waitTrackThen(0, f)
            cowActor.updateAnimationState(2)
        }
    }

    inner class WalkStep2Action : ActorCommand() {
        private val actionName = "walkStep2"

        override fun describe() = actionName

        override fun start() {
            trackManager.playOnTrack(0, AnimParams("pasture/default_2_step", false))
        }

        override fun update(f: Float) {
            waitTrackThen(0, f)
            cowActor.updateAnimationState(2)
        }
    }
}
