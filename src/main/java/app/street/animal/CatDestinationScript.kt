package app.street.animal

import app.character.ActivityResult
import app.character.ActorBehavior
import app.ixritix.IxriTix
import poses.GoTargetAction
import spots.PoseType

/**
 * The cat's walk from destination to destination: each time its queue runs empty it walks to the
 * activity its plan picks for the spot, or else to a gate or out of the scene.
 *
 * It starts where the cat stands; at a destination set beforehand (the cat is placed there and
 * runs its task at once); or, after enterScene, walking in from beyond the viewport edge.
 */
class CatDestinationScript(actor: IxriTix) : CatScript(actor) {

    private var destination: ActorBehavior? = null
    private var entering = false

    fun setDestinationScript(activity: ActorBehavior) {
        destination = activity
    }

    /**
     * The cat enters the scene from beyond the viewport edge behind it, towards its spot; its spot
     * and direction are set before.
     */
    fun enterScene() {
        entering = true
    }

    override fun onEnter() {
        stopMovement()
        val activity = destination
        if (activity != null) {
            animal.spot = activity.state
            val position = activity.resolvePositionAndSide(this)
            actor.setWorldPositionXZ(position.first)
            actor.direction = position.second
            attachScript(activity.createDrawTask(actor) as CatScript)
        } else if (entering) {
            startEntering()
        }
    }

    /**
     * Grandma's cat play is taken at the tree: the cat walks to the play spot and joins it there.
     */
    override fun rejectActivity(activity: String): ActivityResult {
        if (activity == "play_cat_grandma" && animalSpot == PoseType.SpotType.TREE) {
            commandQueue.cancelAll()
            cat.setQueuedActivity(activity)
            addScript(GoTargetAction(animal, PlayGrandmaActivity(this)))
            return ActivityResult.ACCEPT
        }
        return ActivityResult.PASS
    }

    override fun onExitCleanup() {
        val plan = getAnimalPlan()
        if (plan != null && plan.isEnabled()) {
            addScript(GoTargetAction(animal, plan))
        } else {
            approachGateOrTarget()
        }
    }
}
