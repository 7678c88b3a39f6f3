/*
 * Brings an actor to a walk plan's target. With flag bit 0 set, onStart places the actor at the
 * target directly. Otherwise it queues a stand pose, walk mode, a GoCommand set up from the
 * target, and an idle. In debug builds it also shows a destination marker. Once the actor is at
 * the target, updateTarget runs the target's draw task if the target is an enabled behavior. It
 * then applies a final direction from a step matching the actor's side, which becomes a level
 * transition for a vertical direction on an Animal and a turn otherwise, and then stops.
 */
package poses

import app.action.GoCommand
import app.action.IdleBehavior
import app.action.ModeCommand
import app.character.ActivityResult
import app.character.ActorBehavior
import app.character.DebugDestinationActor
import app.character.WalkPlan
import app.ixritix.IxriTix
import common.Config
import util.DirectionUtil
import geom.Vector2
import app.util.MathUtil
import scripting.Script
import spots.PoseType

class GoTargetAction(actor: IxriTix, private val target: WalkPlan) : AnimalBehavior("goTarget", actor) {

    /**
     * Created on first access.
     */
    private val marker by lazy { this.createView(this) }

    private fun createView(action: GoTargetAction): DebugDestinationActor {
        return DebugDestinationActor(action.villageLandscape)
    }

    /**
     * If false, the debug destination view is not added to the display tree.
     */
    private var addToParent = Config.isDebug


    /**
     * A non-Animal actor gets a TurnAction even for a vertical direction. No turn is queued when
     * the direction equals the current one.
     */
    private fun applyDirection(direction: Int) {
        val animal = actor as? Animal
        if (animal != null && DirectionUtil.isVertical(direction)) {
            enqueueScript(AnimalTransitionAction(animal, direction))
        } else {
            if (direction != this.direction) {
                enqueueCommand(TurnAction(direction))
            }
        }
    }

    // When bit 0 is set, the actor is placed at the target instead of walking there
    private val placeDirectly: Boolean
        get() {
            return (flags and 1u) != 0u
        }


    private fun updateTarget() {
        // Targets that are not behaviors have no draw task or steps, so the action just stops.
        if (target !is ActorBehavior) {
            enqueueStop()
            return
        }
        val steps = target.steps
        // Only steps that match the actor's current side are candidates. If none match, or none is
        // picked, finalDirection is null and no final direction is applied.
        val filteredSteps = steps.filter { it.matchesSide(this.direction) }
        val s = MathUtil.pickItem(filteredSteps.toTypedArray())
        val finalDirection = s?.index
        // A disabled target skips its draw task: the direction is applied and the action stops at
        // once.
        if (!target.isEnabled) {
            if (finalDirection != null) {
                applyDirection(finalDirection)
            }
            enqueueStop()
            return
        }
        // UNDEF skips the level check. For an Animal, any other target level must equal its
        // current spot type, or this throws.
        if (target.state != PoseType.SpotType.UNDEF) {
            val animal = actor as? Animal
            if (animal != null) {
                if (target.state != animal.spotLayout.spotType) {
                    error("target.levelId=${target.state} mismatch to s.level.id=${animal.spotLayout.spotType}, target=$target")
                }
            }
        }
        val script = target.createDrawTask(actor)
        // The direction is applied only after the draw task finishes, so the turn does not cut
        // into it; the stop follows the turn.
        script.onFinish { onGivenDone(finalDirection, this, it) }
        enqueueScript(script)
        return
    }

    /**
     * The stop is queued after the turn or level transition, so that step runs before the action
     * ends.
     */
    private fun onGivenDone(finalDirection: Int?, action: GoTargetAction, script: Script) {
        if (finalDirection != null) {
            action.applyDirection(finalDirection)
        }
        action.enqueueStop()
    }

    override fun removeView() {
        marker.parent?.removeChild(marker)
    }

    /**
     * Activities are passed on rather than rejected, unlike the transition script.
     */
    override fun rejectActivity(activity: String): ActivityResult {
        return ActivityResult.PASS
    }

    override fun onStart() {
        // require throws IllegalArgumentException when the actor has not started.
        require(actor.started) { "Actor ${actor.name} is not spawned" }
        if (this.placeDirectly) {
            val pair = target.resolvePositionAndSide(this)
            actor.setWorldPositionXZ(pair.first)
            actor.direction = pair.second
            updateTarget()
            return
        }
        this.movementController.inertiaMode = IxriTix.InertiaMode.NO_INERTIA
        val pair = target.resolvePosition(this)
        // The pair's second value becomes the direction the walk turns to at its end.
        val direction = pair.second.toInt()
        val x = pair.first.toFloat()
        val y = target.computeY(nodes)
        // Unlike the safe cast in applyDirection, this cast throws ClassCastException for an actor
        // that is not an Animal.
        val animal = actor as Animal
        enqueueCommand(animal.createPoseAction(Pose.STAND))
        enqueueCommand(ModeCommand("walk"))
        val walk = GoCommand(Vector2(x, y))
        // The target's visible, finished and paused flags set the walk's stop, wait cycle and
        // exact options.
        walk.setStop(target.visible)
        walk.setWaitCycle(target.finished)
        walk.setExact(target.paused)
        walk.setTurnDirection(direction)
        enqueueCommand(walk)
        enqueueCommand(IdleBehavior(0))
        if (addToParent) {
            actor.requireParent().addChild(marker)
            marker.setWorldPositionXZ(Vector2(x, y + 1))
        }
    }

    /**
     * Leaving the behavior is what runs the draw task and the final direction step.
     */
    override fun onExitCleanup() {
        updateTarget()
    }

}
