/*
 * Grandma drinks coffee on the bench with a cup item attached to her and a separate looping cup
 * skeleton loaded in onPreStart. doStart seats her at node 34 (or walks her there and plays
 * coffee/start), attaches the cup and subscribes to rain and disappear. CoffeeAction plays one of
 * three animations by index and switches the attached cup on or off first. onExitCleanup queues
 * coffee/end and the route home once it rains or elapsed exceeds 180, otherwise coffee/idle.
 * cleanup disposes the skeleton, detaches the cup and withdraws the sticky event.
 */
package app.grandma

import app.action.ActorCommand
import app.action.FinishBehavior
import app.action.ModeCommand
import app.action.MoveAction
import app.action.RouteToNodeAction
import app.action.WaitDoorBehavior
import app.behavior.HeadTrackingActor
import app.ixritix.IxriTix
import events.EventQueue
import events.EventQueue.EventListener
import geom.Vector2

class GrandmaCoffeeScript(actor: Grandma): GrandmaBehavior("grandma_coffee", actor), EventListener {

    /**
     * Set only by the "rain" event; it forces the route home in onExitCleanup.
     */
    private var raining = false
    /**
     * Mirrors whether the cup item is attached, so setCupVisible acts only on a change.
     */
    private var cupVisible = false
    /**
     * Loaded in onPreStart and disposed in cleanup.
     */
    private var cupObject: IxriTix? = null

    /**
     * coffee/end blends in 0.25 and coffee/start cuts over with no blend.
     */
    override fun getTransitionTime(cur: String, next: String): Float {
        if (cur == "coffee/end") {
            return 0.25f
        }
        if (cur == "coffee/start") {
            return 0.0f
        }
        return super.getTransitionTime(cur, next)
    }

    init {
        actor.walkScale = 0.65f
        movementController.enabled = false
        nearbyActors.add(gameContext.grandpa)
    }

    override fun onPreStart() {
        super.onPreStart()
        // Once loaded, the cup skeleton loops "animation" on its track 0.
        cupObject = loadSkeleton("cup", "animation", 1f) {
            playCupAnimation(it)
        }
    }

    private fun playCupAnimation(spine: IxriTix) {
        spine.spineObject.setAnimation(0, "animation", true)
    }

    inner class CoffeeAction(private val actionIndex: Int): ActorCommand() {

        private val actionType = "action"

        override fun describe() = actionType

        override fun update(dt: Float) {
            this@GrandmaCoffeeScript.pushNearbyActors(dt)
            waitTrackThen(0, dt)
        }

        override fun start() {
            // Index 0 (start) leaves the cup as it is, 1 (end) attaches it, 2 (idle) detaches it,
            // before the matching entry of animations plays.
            when (actionIndex) {
                2 -> {
                    this@GrandmaCoffeeScript.setCupVisible(false)
                }
                1 -> {
                    this@GrandmaCoffeeScript.setCupVisible(true)
                }
            }
            this@GrandmaCoffeeScript.trackManager.play(0, animations[actionIndex], false)
        }
    }

    private fun isCoffeeAction(c: ActorCommand): Boolean {
        return c is CoffeeAction
    }

    /**
     * ixriTix must be a HeadTrackingActor, which check enforces. Repeated calls with the same
     * value are ignored, so the item is never attached twice.
     */
    private fun setCupVisible(value: Boolean) {
        check(actor is HeadTrackingActor)
        if (value == cupVisible) {
            return
        }
        cupVisible = value
        if (value) {
            (actor as HeadTrackingActor).attachItem(0, 0, "cup", null, 1f, 1f, Vector2(10f, 0f), Vector2(0f), 0f, 0f)
        } else {
            (actor as HeadTrackingActor).detachItem("cup")
        }
    }

    override fun doStart() {
        direction = 1

        // Posted before placement, so the sticky event exists even while she is still walking in.
        scriptQueue.post(EventQueue.Event("grandma_coffee", this, isSticky = true))

        val offset = Vector2(gameContext.benchController.computeOffset(actor), 65f)
        // With flag 1 she is seated directly and coffee/start is not queued; only the walk-in path
        // plays it.
        if (hasFlag(1)) {
            placeAtNodeWithOffset(34, offset)
        } else {
            addHomeOutSpawn(1)
            val move = MoveAction(34, 
                MoveAction.MoveMode.MOVE_OFFSET_EXACT
            )
            move.offset = offset
            enqueueCommand(move)
            enqueueCommand(CoffeeAction(0))
        }
        // The cup is attached right away on both paths.
        setCupVisible(true)

        super.doStart()

        scriptQueue.subscribe("rain", this)
        scriptQueue.subscribe("disappear", this)
    }

    override fun onEvent(event: EventQueue.Event) {
        when (event.name) {
            "disappear" -> {
                val data = event.script ?: throw IllegalStateException("Required value was null.")
                if (data.actor.getName() == "tractor" && human.targetActor == data.actor) {
                    human.setHeadVariation(HeadTrackingActor.HeadVariation.RANDOM)
                }
            }
            "rain" -> {
                raining = true
                // Queued coffee actions are dropped, then run mode is queued.
                commandQueue.removeCommands { c: ActorCommand -> isCoffeeAction(c) }
                enqueueCommand(ModeCommand("run"))
            }
        }
    }

    override fun cleanup() {
        super.cleanup()
        cupObject?.dispose()
        // Detached whether or not cupVisible is set.
        human.detachItem("cup")
        scriptQueue.unsubscribe(this)
        scriptQueue.remove("grandma_coffee")
    }

    override fun findRotationAnim(walkAnim: String, z: Boolean): String? {
        // Only coffee/end, index 1, uses rotation/0.
        return if (walkAnim == animations[1]) {
            if (z) "rotation/0" else null
        } else super.findRotationAnim(walkAnim, z)
    }

    override fun onExitCleanup() {
        // For example, elapsed 200 or any rain ends the visit with coffee/end, then the walk to
        // node 2, the door and home.
        val isFinished = raining || elapsed > 180f
        if (isFinished) {
            enqueueCommand(CoffeeAction(1))
            enqueueCommand(RouteToNodeAction(2))
            enqueueCommand(WaitDoorBehavior())
            enqueueCommand(homeInAction())
            enqueueCommand(FinishBehavior())
        } else {
            // Otherwise an idle follows, which detaches the cup.
            enqueueCommand(CoffeeAction(2))
        }
    }

    /**
     * Indexed by CoffeeAction: 0 start, 1 end, 2 idle.
     */
    private val animations = arrayOf("coffee/start", "coffee/end", "coffee/idle")

    companion object
}
