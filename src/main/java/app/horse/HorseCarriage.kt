/*
 * Runs one horse behaviour chosen by the start type. Types 0 and 1 run along the road from a
 * screen edge. Types 2 to 5 pull a cart or sleigh carrying Grandpa across the road and then
 * finish. Types 6 and 7 place the horse on the pasture. onPreStart loads the vehicle, onRun
 * positions the actor and fills the command queue, and onUpdate keeps the vehicle on the horse
 * each frame. When the queue runs out for a non-carriage start, onExitCleanup queues more activity
 * or a run off. onPrepare detaches both skeletons and disposes the vehicle.
 */
package app.horse

import app.action.ActorCommand
import app.action.DelayCommand
import app.action.FinishBehavior
import app.action.ModeCommand
import app.action.MoveAction
import app.action.RouteToNodeAction
import app.action.StartMoveCommand
import app.action.StopMoveCommand
import app.scene.grandpa.GrandpaActor
import app.ixritix.IxriTix
import common.Config
import util.DirectionUtil
import geom.Vector2
import kotlin.random.nextInt
import app.util.MathUtil
import util.WeightedRandom
import poses.AnimalBehavior
import rs.core.log

class HorseCarriage(horse: Horse, private val startType: Int): AbstractHorse(horse) {
    /**
     * Types 6 and 7 use the pasture stop list; every other type uses the road stops.
     */
    private val farStart = startType in listOf(6, 7)
    private val stopIndexes = if (farStart) arrayOf(15, 29, 30, 31, 37, 38, 39)
    else arrayOf(5, 0, 23, 1, 21)

    /** The route the far start (type 6) takes: "far_walk" enters from the view's edge. */
    var route: String? = null

    private val grandpa: GrandpaActor
        get() = gameContext.grandpa

    /**
     * True for types 2 to 5, the types that load a vehicle in onPreStart and end through
     * FinishBehavior or Grandpa's hold callback.
     */
    fun isCarriageStart() = startType in (2 until 6)

    /**
     * Queues seven rounds of right step, pause, left step, pause, then a head lift: 29 commands in
     * all. Each pause is drawn from 2000 up to but not including 10000.
     */
    private fun addWalkLoop() {
        for (i in 0 until 7) {
            enqueueCommand(WalkRightStep())
            enqueueCommand(DelayCommand(random.nextInt(2000, 10000)))
            enqueueCommand(WalkLeftStep())
            enqueueCommand(DelayCommand(random.nextInt(2000, 10000)))
        }
        enqueueCommand(WalkPastureStop())
    }

    override fun onRun() {
        if (Config.isDebug && debugLogging) {
            log("===${actor.name}.doStart($startType)")
        }
        // The actor starts hidden. In this class only the step and kick commands and detachHorse
        // set it visible again.
        actor.isVisible = false
        speed = actor.walkRange
        stopMovement()
        when (startType) {
            0, 1 -> {
                nodes = gameContext.routes().select(gameContext.roadNodeIds)
                // Type 0 gives (1-0)*2-1 = 1 and type 1 gives (1-1)*2-1 = -1. Direction 1 starts
                // at screen x 0 and direction -1 starts at the screen width.
                val dir = (1 - startType) * 2 - 1
                val xOffset = if (dir > 0) 0.0f else landscapeView.stage.screen.width()
                val d = Vector2(xOffset, 0.0f)
                // The projection and screen placement run five times, each pass starting from the
                // position the previous pass left. Only this case adds the offset's y to the
                // projected z.
                for (i in 0 until 5) {
                    actor.worldZ = nodes.project(actor.worldPositionXZ).data[1] + offset.data[1]
                    actor.screenX = container.globalToLocal(d).data[0]
                }
                // Moves the actor half its width further off-screen on the side it enters from:
                // left for dir 1, right for dir -1.
                actor.screenX -= dir * actor.screenWidth / 2.0f
                direction = DirectionUtil.directionFromInt(dir)
                enqueueCommand(ModeCommand("run"))
                // With the road stops [5, 0, 23, 1, 21], dir 1 runs to stopIndexes[3] = 1 and dir
                // -1 runs to stopIndexes[1] = 0.
                val idx = if (dir > 0) stopIndexes[stopIndexes.size - 2] else stopIndexes[1]
                val move = MoveAction(idx, MoveAction.MoveMode.MOVE)
                enqueueCommand(move)
                enqueueCommand(StopMoveCommand())
                enqueueCommand(ModeCommand("walk"))
            }
            
            2, 4 -> {
                nodes = gameContext.routes().select(gameContext.roadNodeIds)
                val d = Vector2(0.0f, 0.0f)
                for (i in 0 until 5) {
                    val pos = Vector2(actor.worldX, actor.worldZ)
                    actor.worldZ = nodes.project(pos).data[1]
                    actor.screenX = container.globalToLocal(d).data[0]
                }
                actor.screenX -= actor.screenWidth / 2.0f
                // This case enters from the left edge (screen x 0, then half a width further left)
                // and faces direction 2. The mirrored case 3/5 enters from the right and uses
                // direction 1.
                direction = 2
                val idx = gameContext.roadNodeIds.last()
                // Follows the road to its last node, moves to node 22 with a +150 x offset, and
                // then ends the behaviour. Exit cleanup queues nothing for these types because
                // isCarriageStart returns early there.
                enqueueCommand(RouteToNodeAction(idx))
                val move = MoveAction(22, MoveAction.MoveMode.MOVE_OFFSET)
                move.offset = Vector2(150f, 0f)
                enqueueCommand(move)
                enqueueCommand(FinishBehavior())
            }
            
            3, 5 -> {
                nodes = gameContext.routes().select(gameContext.roadNodeIds)
                val d = Vector2(landscapeView.stage.screen.width(), 0.0f)
                for (i in 0 until 5) {
                    val pos = Vector2(actor.worldX, actor.worldZ)
                    actor.worldZ = nodes.project(pos).data[1]
                    actor.screenX = container.globalToLocal(d).data[0]
                }
                actor.screenX += actor.screenWidth / 2.0f
                direction = 1
                val idx = gameContext.roadNodeIds.first()
                // Mirror of types 2 and 4: it uses the first road node, node 24 and a -150 x
                // offset.
                enqueueCommand(RouteToNodeAction(idx))
                val move = MoveAction(24, MoveAction.MoveMode.MOVE_OFFSET)
                move.offset = Vector2(-150f, 0f)
                enqueueCommand(move)
                enqueueCommand(FinishBehavior())
            }
            
            6 -> {
                nodes = gameContext.routes().select(gameContext.pastureNodeIds)
                // The far_walk route enters from the view width; other routes start at or past the
                // x of stop 29, whichever is larger.
                if (route == "far_walk") {
                    // Enters from just past the right edge of the view
                    val startPos = nodes.getNode(stopIndexes.first()).position
                    actor.worldZ = startPos.data[1]
                    actor.screenX = landscapeView.width
                    actor.screenX += actor.screenWidth / 2.0f
                    direction = 1
                    val move = MoveAction(43, MoveAction.MoveMode.MOVE)
                    enqueueCommand(move)
                    enqueueCommand(StopMoveCommand())
                    enqueueCommand(ModeCommand("walk"))
                    enqueueCommand(StartMoveCommand())
                } else {
                    val d = Vector2(landscapeView.stage.screen.width(), 0.0f)
                    val p2 = nodes.getNode(stopIndexes[1]).position
                    val p1 = nodes.getNode(stopIndexes.first()).position
                    actor.worldZ = p1.data[1]
                    actor.screenX = container.globalToLocal(d, d).data[0]
                    actor.worldX = maxOf(actor.worldX, p2.data[0])
                    actor.screenX += actor.screenWidth / 2.0f
                    direction = 1
                    // One start in ten switches to run mode before the move to node 43; otherwise
                    // the move keeps the current mode.
                    if (random.nextInt(10)==0) {
                        enqueueCommand(ModeCommand("run"))
                    }
                    val move = MoveAction(43, MoveAction.MoveMode.MOVE)
                    enqueueCommand(move)
                    enqueueCommand(StopMoveCommand())
                    enqueueCommand(ModeCommand("walk"))
                    enqueueCommand(StartMoveCommand())
                }
            }
            
            7 -> {
                nodes = gameContext.routes().select(gameContext.pastureNodeIds)
                val startPos = nodes.getNode(stopIndexes.first()).position
                actor.worldZ = startPos.data[1]
                // Type 7 appears already on the pasture at a random x across the view, faces 1 or
                // 2 at random, and goes straight into the walk loop.
                actor.screenX = MathUtil.random(0.0f, landscapeView.width)
                direction = listOf(1, 2).random()
                addWalkLoop()
            }
            
            else -> {
                throw java.lang.IllegalArgumentException("Unknown start type: $startType")
            }
        }
        // The parent's onRun is called only after all positioning and queueing above are done.
        super.onRun()
    }

    /**
     * Read from Config on every access, so a change to the timing value takes effect on the next
     * read.
     */
    override val speedScale: Float get() =
        Config.timing.value

    override fun onUpdate(dt: Long) {
        super.onUpdate(dt)
        if (commandQueue.currentCommand is DelayCommand) {
            // While a delay runs, the movement controller gets a zero force with 6.0 as its second
            // argument. The elapsed time is converted from milliseconds to seconds (dt 16 gives
            // 0.016), and track 2 keeps advancing.
            movementController.applyForce(Vector2(0f), 6.0f, dt / 1000.0f)
            horse.updateTracks(2)
        } else if (commandQueue.currentCommand is MoveAction) {
            horse.updateTracks(2)
        }
        // The vehicle copies direction and x, y from the horse each frame, with worldZ set one
        // unit below the horse's.
        vehicle?.let { it.direction = actor.direction }
        vehicle?.let { it.worldX = actor.worldX }
        vehicle?.let { it.worldY = actor.worldY }
        vehicle?.let { it.worldZ = actor.worldZ - 1.0f }
        val spine = vehicle?.spineObject
        if (spine != null) {
            // Keep the vehicle animation in step with the horse
            val vehicleEntry = spine.state.getCurrent(0)
            // Only track 0 is synced, and only when both entries exist; if either side is missing,
            // the vehicle's track time is left unchanged.
            val horseEntry = actor.trackEntries[0]
            if (horseEntry != null && vehicleEntry != null) {
                vehicleEntry.trackTime = horseEntry.trackTime
            }
        }
    }

    override fun onPrepare() {
        // The flags at the end are set whether or not a vehicle existed: the horse is hidden, not
        // started and settled.
        horse.updateTracks(1)
        val v = vehicle
        if (v != null) {
            // If the behaviour did not finish through Grandpa's release (he is still held),
            // Grandpa's script is ended and the actor is released before the vehicle is disposed.
            if (grandpa.releasePending) {
                val script = grandpa.script
                if (script != null) {
                    script.finish()
                }
                grandpa.releaseActor()
            }
            // Both skeletons are removed from the vehicle's slots before dispose. detachHorse
            // makes the actor visible, and the isVisible = false below hides it again.
            detachGrandpa(v)
            detachHorse(v)
            v.dispose()
        }
        horse.isVisible = false
        horse.started = false
        horse.settled = true
    }

    override fun onPreStart() {
        super.onPreStart()
        // Types 2 and 3 load the cart atlas and types 4 and 5 the sleigh atlas.
        if (startType in (2 until 4)) {
            // The loaded skeleton is handed to spawnCart, which shows it, registers it, and
            // attaches Grandpa and the horse to it.
            vehicle = this.loadSkeletonFromAtlas("cart", "cart", "default",
                    actor.scale) { spawnCart(it) }
        } else if (startType in (4 until 6)) {
            vehicle = this.loadSkeletonFromAtlas("sleigh", "sleigh", "default",
                    actor.scale) { spawnSleigh(it) }
        }
    }

    private fun attachGrandpa(target: IxriTix, offX: Float, offY: Float, scale: Float) {
        // The scale argument is the caller's scale times Grandpa's scale divided by the vehicle's,
        // negated. The offsets come from the spawn functions: -150/-500 for the cart and -200/-500
        // for the sleigh.
        target.spineObject.attachSkeletonToSlot("Grandpa", "Grandpa", 0.0f,
                -scale * grandpa.scale / target.scale, 180.0f, 0.0f, 0.0f,
                offX, offY, 0.0f, true, grandpa.spineObject)
    }

    private fun attachHorse(target: IxriTix) {
        // The horse actor is hidden once its skeleton goes into the vehicle's horse slot, scaled
        // by its own scale over the vehicle's.
        horse.isVisible = false
        target.spineObject.attachSkeletonToSlot("horse", "horse", 0.0f,
                horse.scale / target.scale,
                0.0f, 0.0f, 0.0f,
                0.0f, 0.0f, 0.0f, true, horse.spineObject)
    }

    private fun detachGrandpa(target: IxriTix) {
        target.spineObject.removeSkeletonFromSlot("Grandpa")
    }

    private fun detachHorse(target: IxriTix) {
        target.spineObject.removeSkeletonFromSlot("horse")
        actor.isVisible = true
    }

    private fun spawnCart(target: IxriTix) {
        target.isVisible = true
        gameContext.addActor(target)
        // Each cart picks one of three skins at random; the sleigh keeps its default skin.
        target.spineObject.skeleton.skin = listOf("harvest", "haymaking", "pigs").random()
        target.spineObject.setAnimation(0, "default", true)
        container.addChild(target)
        grandpa.playAnimation("sleigh/idle")
        // Grandpa stays held until his hold calls back; the callback calls finish() and so ends
        // the behaviour. The sleigh follows the same pattern.
        grandpa.holdActor { onCartDone() }
        attachGrandpa(target, -150f, -500f, 1.0f)
        attachHorse(target)
    }

    private fun onCartDone() {
        finish()
    }

    private var vehicle: IxriTix? = null

    private fun spawnSleigh(target: IxriTix) {
        target.isVisible = true
        gameContext.addActor(target)
        target.spineObject.setAnimation(0, "default", true)
        container.addChild(target)
        grandpa.playAnimation("sleigh/idle")
        grandpa.holdActor { onSleighDone() }
        attachGrandpa(target, -200f, -500f, 0.75f)
        attachHorse(target)
    }

    private fun onSleighDone() {
        finish()
    }

    /**
     * Adds four of the horse's extra clips to the parent's walk/run set; extraAnimations[2] is not
     * included.
     */
    override val walkRunAnimations get() = super.walkRunAnimations + setOf(
            Horse.extraAnimations[0], Horse.extraAnimations[1],
            Horse.extraAnimations[3], Horse.extraAnimations[4]
    )

    override fun onExitCleanup() {
        // Carriage starts return without queueing anything, since their queues already end with
        // FinishBehavior.
        if (isCarriageStart()) {
            return
        }
        // After more than 2 * 60 = 120 of elapsed time, the horse turns to direction 2 and runs to
        // node 32 (pasture) or node 22 (road). It then finishes instead of picking another
        // activity.
        if (elapsed> 2f * 60f) {
            enqueueCommand(TurnAction(2))
            enqueueCommand(ModeCommand("run"))
            if (farStart) {
                enqueueCommand(RouteToNodeAction(32))
            } else {
                enqueueCommand(RouteToNodeAction(22))
            }
            enqueueCommand(FinishBehavior())
            return
        }
        // The weights 2:1:1 choose a stop change half the time, and a walk loop or kicks a quarter
        // of the time each.
        val case = WeightedRandom(arrayOf(Pair(2f,0),Pair(1f,1),Pair(1f,2))).pick()
        when (case) {
            0 -> {
                // Pick a stop other than the nearest one
                val nearest = nodes.nearestIndex(worldPosition, stopIndexes.toList())
                var opt = nearest
                // Keeps drawing until a stop other than the nearest comes up. Both lists hold
                // several distinct stops, so this ends, though the number of draws is random.
                while (opt == nearest) {
                    opt = stopIndexes.random()
                }
                enqueueCommand(RouteToNodeAction(opt))
                enqueueCommand(StopMoveCommand())
            }
            
            1 -> {
                addWalkLoop()
            }
            
            2 -> {
                // The inclusive range 1..3 gives one to three kicks.
                enqueueCommand(KickAction(random.nextInt(1..3)))
            }
        }
    }

    inner class KickAction(private val kicks: Int) : ActorCommand() {
        private val name = "kicks($kicks)"
        override fun describe() = name

        override fun start() {
            actor.isVisible = true
            trackManager.play(0, Horse.extraAnimations[3], false)
            // The first play call is followed by kicks more calls with the extra true argument, so
            // kicks(2) calls play three times in all.
            for (i in 1 .. kicks) {
                trackManager.play(0, Horse.extraAnimations[3], false, true)
            }
        }

        override fun update(dt: Float) {
            // Finishes on track 0 alone; no other track is advanced while kicking.
            waitTrackThen(0, dt)
        }
    }

    companion object {

    }
}
