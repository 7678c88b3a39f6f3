/*
 * Runs grandpa's sunbathing scene: he changes into a random bare outfit, walks or is placed at one
 * of three randomly chosen spots, lies down, then loops through random idle and rolling clips.
 * Rain or 120 elapsed units send him home. onExitCleanup reads the clip on track 0 to tell whether
 * he is lying on his stomach, and both its idle choice and its exit order depend on that. Sunbathe
 * clips play at 0.75 speed, and the stomach and rolling clips are never flipped.
 */
package app.scene.grandpa

import app.ixritix.IxriTix
import app.action.FinishBehavior
import app.action.MoveAction
import app.action.PlayAnimationAction
import app.action.RouteToNodeAction
import app.action.WaitDoorBehavior
import events.EventQueue
import util.WeightedRandom
import geom.Vector2

class GrandpaSunbathe(actor: IxriTix) : GrandpaBase("grandpa_sunbathe", actor), EventQueue.EventListener {
    private var rainStarted = false
    /**
     * Applied in getSpeedFactor to every name in sunbatheAnims, so all those clips run at three
     * quarters of normal speed.
     */
    private val speedFactor = 0.75f
    private val sunbatheAnims = arrayOf("sunbathe/start", "sunbathe/end", "sunbathe/idle", "sunbathe/idle2", "sunbathe/idle_stomach", "sunbathe/rotation", "sunbathe/rotation2")

    override fun getSpeedFactor(trackIndex: Int, name: String): Float {
        if (sunbatheAnims.contains(name)) {
            return speedFactor
        }
        return super.getSpeedFactor(trackIndex, name)
    }

    override fun findRotationAnim(walkAnim: String, oneMore: Boolean): String? {
        return when (walkAnim) {
            "sunbathe/end" -> if (oneMore) "rotation/0" else null
            else -> super.findRotationAnim(walkAnim, oneMore)
        }
    }

    /**
     * These three clips are never mirrored, whatever the base class would allow.
     */
    override fun allowsFlip(baseAnim: String): Boolean {
        val disallow = arrayOf("sunbathe/idle_stomach", "sunbathe/rotation", "sunbathe/rotation2")
        if (disallow.contains(baseAnim)) {
            return false
        }
        return super.allowsFlip(baseAnim)
    }

    override fun onEnter() {
        super.onEnter()
        scriptQueue.unsubscribe(this)
    }

    fun onRainEvent(event: EventQueue.Event) {
        if (event.name == "rain") {
            rainStarted = true
        }
    }

    override fun onEvent(e: Any) {
        onRainEvent(e as EventQueue.Event)
    }

    override fun onUpdate() {
        // The factor lies in [0.4, 0.6) and is shared by all three spots.
        val factor = random.nextFloat() * 0.2f + 0.4f
        // Choice 1 uses node 1, choice 2 a fixed offset from node 0, and choice 0 a fraction of
        // the node 2 to node 0 vector.
        val choice = random.nextInt(3)
        val nodeIndex: Int
        val offset: Vector2
        when (choice) {
            1 -> {
                nodeIndex = 1
                offset = nodes.getNode(1).position.sub(nodes.getNode(3).position).scale(factor)
            }
            2 -> {
                nodeIndex = 0
                // For example, factor 0.5 gives an offset of (25, 100) from node 0.
                offset = Vector2(factor * 50, 100f)
            }
            else -> {
                nodeIndex = 0
                offset = nodes.getNode(0).position.sub(nodes.getNode(2).position).scale(factor)
            }
        }

        grandpa.setOutfit(GrandpaBase.bareSkins.random())
        if (hasFlag(1)) {
            placeAtNodeWithOffset(nodeIndex, offset.copy())
            // Only the node 1 spot turns him to direction 1 when he is placed directly.
            if (nodeIndex != 0) {
                direction = 1
            }
        } else {
            addHomeOutSpawn()
            // For the node 1 spot he first walks to node 3, then on to node 1 with the offset.
            if (nodeIndex == 1) {
                enqueueCommand(MoveAction(3, MoveAction.MoveMode.MOVE))
            }
            enqueueCommand(MoveAction(nodeIndex, MoveAction.MoveMode.MOVE_OFFSET).apply { this.offset = offset.copy() })
        }
        enqueueCommand(PlayAnimationAction("sunbathe/start"))
        super.onUpdate()
        scriptQueue.subscribe("rain", this)
    }

    override fun onExitCleanup() {
        val animation = actor.trackNames[0]
        val early = listOf("sunbathe/idle_stomach", "sunbathe/rotation")
        // True when the current clip leaves him on his stomach, and that state decides which idles
        // fit and whether he must roll back before getting up.
        val rotation = early.contains(animation)
        if (!rainStarted && !(elapsed > 120)) {
            if (rotation) {
                // The pairs give index 0 weight 3 and index 1 weight 1, so he mostly stays on his
                // stomach and sometimes plays "sunbathe/rotation2".
                val index = WeightedRandom(arrayOf(Pair<Float, Int>(3f, 0), Pair<Float, Int>(1f, 1))).pick()
                if (index == 0) {
                    enqueueCommand(PlayAnimationAction("sunbathe/idle_stomach"))
                } else {
                    enqueueCommand(PlayAnimationAction("sunbathe/rotation2"))
                }
            } else {
                // The weights 2, 2 and 1 give "sunbathe/idle", "sunbathe/idle2" and
                // "sunbathe/rotation", which rolls him onto his stomach.
                val index = WeightedRandom(arrayOf(Pair<Float, Int>(2f, 0), Pair<Float, Int>(2f, 1), Pair<Float, Int>(1f, 2))).pick()
                when (index) {
                    0 -> enqueueCommand(PlayAnimationAction("sunbathe/idle"))
                    1 -> {
                        enqueueCommand(PlayAnimationAction("sunbathe/idle2"))
                    }
                    else -> {
                        enqueueCommand(PlayAnimationAction("sunbathe/rotation"))
                    }
                }
            }
        } else {
            if (rotation) {
                // When he is on his stomach he plays "sunbathe/rotation2" before the
                // "sunbathe/end" clip and the walk home.
                enqueueCommand(PlayAnimationAction("sunbathe/rotation2"))
            }
            enqueueCommand(PlayAnimationAction("sunbathe/end"))
            enqueueCommand(RouteToNodeAction(2))
            enqueueCommand(WaitDoorBehavior())
            enqueueCommand(homeInAction())
            enqueueCommand(FinishBehavior())
        }
    }

    companion object {
    }
}
