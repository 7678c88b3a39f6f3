/*
 * Sends the actor out carrying a basket to a fixed node, then keeps him busy near it. enter either
 * places him there at once or queues the walk out, then attaches the basket and subscribes to
 * rain. Each onExitCleanup picks a random mushroom animation and then either turns him round or
 * takes a short, slowed step relative to the basket. Rain or elapsed passing 120 queue the trip
 * home instead and restore walkScale.
 */
package app.scene.grandpa

import app.ixritix.IxriTix
import app.action.FinishBehavior
import app.action.ModeCommand
import app.action.MoveAction
import app.action.PlayAnimationAction
import app.action.RouteToNodeAction
import app.action.WaitDoorBehavior
import util.DirectionUtil
import events.EventQueue
import util.WeightedRandom
import geom.Vector2

/**
 * Scene where the actor carries a basket to the node at basketNode; rain or a 120 s elapsed limit
 * sends him back home.
 */
class GrandpaMushroomsScene(actor: IxriTix) : GrandpaBase("grandpa_mushrooms", actor), EventQueue.EventListener {
    /**
     * Set by the rain event and read at the next onExitCleanup.
     */
    private var rainStarted: Boolean = false
    private var basketPos: Vector2 = Vector2(0f, 0f)
    private val basketNode: Int = 36

    override fun onPreStart() {
        super.onPreStart()
        loadSkeleton("basket", "animation", 1f)
    }

    override fun findRotationAnim(walkAnim: String, offsetAnim: Boolean): String? {
        return when (walkAnim) {
            "pluck_the_mushroom/it_seemed", "pluck_the_mushroom/pluck_the_mushroom" -> if (offsetAnim) "rotation/0" else null
            else -> super.findRotationAnim(walkAnim, offsetAnim)
        }
    }

    override fun onEvent(e: Any) {
        onRainEvent(e as EventQueue.Event)
    }

    fun onRainEvent(event: EventQueue.Event) {
        if (event.name == "rain") {
            rainStarted = true
            enqueueCommand(ModeCommand("run"))
        }
    }

    override fun removeItems() {
        super.removeItems()
        human.detachItem("basket")
        scriptQueue.unsubscribe(this)
    }

    override fun enter() {
        basketPos = nodes.getNode(basketNode).position
        // Flag 1 places him at the basket at once; otherwise he leaves home and walks there.
        if (hasFlag(1)) {
            teleportToPos(basketPos)
        } else {
            addHomeOutSpawn()
            if (moodState.isTired && !human.hasItemInHand()) enqueueCommand(StretchAnimation())
            enqueueCommand(RouteToNodeAction(basketNode))
        }
        human.isHeadActive = true
        // Attached in both branches, before the base enter runs.
        human.attachItem(1, 1, "basket", null, 0f, 1f, Vector2(0f, -45f))
        super.enter()
        scriptQueue.subscribe("rain", this)
    }

    override fun onExitCleanup() {
        if (rainStarted || elapsed > 120f) {
            enqueueCommand(RouteToNodeAction(2))
            enqueueCommand(WaitDoorBehavior())
            enqueueCommand(homeInAction())
            enqueueCommand(FinishBehavior())
            actor.walkScale = 1f
            return
        }
        // Equal weights: 0 plays nothing, while 1 and 2 each play one of the two animations.
        val actionIndex = WeightedRandom(1f to 0, 1f to 1, 1f to 2).pick()
        when (actionIndex) {
            1 -> enqueueCommand(PlayAnimationAction("pluck_the_mushroom/it_seemed"))
            2 -> enqueueCommand(PlayAnimationAction("pluck_the_mushroom/pluck_the_mushroom"))
        }

        val deltax = basketPos.data[0] - worldPosition.data[0]
        val approachRight = actor.direction == 1
        // Turn when facing direction 1 with the basket more than 700 ahead in x, or when facing
        // otherwise with the basket behind in x.
        if ((deltax > 700f && approachRight) || (deltax < 0f && !approachRight)) {
            enqueueCommand(TurnAction(DirectionUtil.opposite(actor.direction)))
        } else {
            val sign = if (approachRight) -50 else 50
            val moveAction = MoveAction(basketNode, MoveAction.MoveMode.MOVE_OFFSET)
            // Worked example: deltax 300 facing direction 1 gives offset (-350, 0); facing
            // otherwise gives (-250, 0).
            moveAction.offset = Vector2(-deltax + sign, 0f)
            enqueueCommand(moveAction)
            // Slowed for these short moves; only the rain or time exit resets walkScale to 1.
            actor.walkScale = 0.6f
        }
    }

    companion object
}
