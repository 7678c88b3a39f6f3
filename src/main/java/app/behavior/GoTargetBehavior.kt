/*
 * Moves an actor toward a WalkPlan target, either by placing it there at once or by queuing a walk
 * mode and a route command. The path is chosen by bit 0 of flags. Once arrival is handled, or on
 * exit cleanup, the target's own draw task is queued, followed by a stop.
 */
package app.behavior

import app.action.ModeCommand
import app.action.RouteToNodeAction
import app.character.ActivityResult
import app.character.ActorBehavior
import app.character.ActorScript
import app.character.DebugDestinationActor
import app.character.WalkPlan
import common.Config
import geom.Vector2

class GoTargetBehavior(human: HeadTrackingActor, private val target: WalkPlan) : ScriptHuman("goTarget", human) {
    private var attachSprite = Config.isDebug
    private val sprite by lazy { createSprite() }

    private fun createSprite(): DebugDestinationActor {
        return DebugDestinationActor(villageLandscape)
    }

    /**
     * True when bit 0 of the inherited flags is set. For example, flags 3u gives true and flags 2u
     * gives false.
     */
    private val placeDirectly: Boolean
        get() = (flags and 1u) != 0u

    /**
     * When the target is also an ActorBehavior, its draw task runs before the stop, and an
     * ActorScript task inherits this behavior's flags. Any other target only queues the stop.
     */
    private fun applyTarget() {
        if (target !is ActorBehavior) {
            enqueueStop()
            return
        }
        val d = target.createDrawTask(human)
        if (d is ActorScript) {
            d.flags = flags
        }
        enqueueScript(d)
        enqueueStop()
    }

    override fun onRemove() {
        sprite.parent?.removeChild(sprite)
    }

    override fun rejectActivity(activity: String): ActivityResult {
        return ActivityResult.PASS
    }

    /**
     * Direct placement skips walking entirely. The walk path instead queues the walk mode and then
     * the route, so the route runs in walk mode.
     */
    override fun updateGoTarget() {
        if (placeDirectly) {
            if (!actor.started) {
                stopMovement()
            }
            actor.setWorldPositionXZ(target.resolvePoint(this))
            if (target.fixedSide != 0) {
                actor.setDirection(target.fixedSide)
            }
            applyTarget()
            return
        }
        // Walking needs a real node id; -1 throws IllegalArgumentException here, before anything
        // is queued.
        require(target.targetId != -1)
        enqueueCommand(ModeCommand("walk"))
        if (!actor.started) {
            switchToWalk()
        }
        val action = RouteToNodeAction(target.targetId, Vector2(target.offsetX, target.offsetY))
        action.useAlternate = true
        action.stop = target.visible
        action.exact = target.paused
        action.altMode = target.fixedSide
        enqueueCommand(action)
        if (attachSprite) {
            actor.requireParent().addChild(sprite)
            val node = nodes.getNode(target.targetId)
            val p = node.position
            // The debug marker sits at the node position plus the target offset, raised by 1 on
            // the second axis. For example, node (4, 6) with offset (1, 2) gives (5, 9).
            val position = Vector2(p.data[0] + target.offsetX, p.data[1] + target.offsetY + 1)
            sprite.setWorldPositionXZ(position)
        }
    }

    /**
     * The target's task is queued on cleanup as well as on direct placement.
     */
    override fun onExitCleanup() {
        applyTarget()
    }
}
