package app.street.animal

import app.character.ActivityResult
import app.character.ActorBehavior
import app.ixritix.IxriTix
import poses.GoTargetAction
import spots.PoseType
import kotlin.math.abs

/**
 * The cat's walk from destination to destination: each time its queue runs empty it walks to the
 * activity its plan picks for the spot, or else to a gate or out of the scene. A wander in the
 * backyard ends it.
 *
 * It starts where the cat stands, on the level nearest its depth; at a destination set beforehand
 * (the cat is placed there and runs its task at once); or, after enterScene or while the cat is on
 * no level yet, walking in from beyond the viewport edge.
 */
class CatDestinationScript(actor: IxriTix) : CatScript(actor) {

    /** The activity the cat is placed at when the script starts, if any. */
    var destination: ActorBehavior? = null
    /**
     * Set only by enterScene and read once in onEnter.
     */
    private var entering = false

    /**
     * The cat enters the scene from beyond the viewport edge behind it, onto its spot (the level
     * nearest its depth when it has none) in its direction.
     */
    fun enterScene() {
        entering = true
    }

    /** The level whose depth line is nearest to where the cat stands. */
    private fun nearestSpot(): PoseType.SpotType = PoseType.SpotType.entries
        .filter { it != PoseType.SpotType.UNDEF }
        .minBy { abs(navigation.getLayout(it).z - actor.worldZ) }

    override fun onEnter() {
        // Any movement under way is stopped before the cat is placed or sent in.
        stopMovement()
        val activity = destination
        if (activity != null) {
            // The spot comes from the activity first, so the cat's level matches where it is
            // placed.
            animal.spot = activity.state
            val position = activity.resolvePositionAndSide(this)
            actor.setWorldPositionXZ(position.first)
            actor.direction = position.second
            enqueueScript(activity.createDrawTask(actor))
        } else if (entering || animalSpot == PoseType.SpotType.UNDEF) {
            // A cat on no level takes the nearest one before walking in; after enterScene alone it
            // keeps its spot.
            if (animalSpot == PoseType.SpotType.UNDEF) animal.spot = nearestSpot()
            startEntering()
        } else {
            // A standing cat only has its level snapped to its depth; the queue stays empty, so
            // onExitCleanup picks the plan.
            animal.spot = nearestSpot()
        }
    }

    /**
     * Grandma's cat play is taken at the tree: in place of this script the cat walks to the play
     * spot and joins it there, as the dog takes grandpa's stick game; the activity is cleared when
     * the play ends.
     */
    override fun rejectActivity(activity: String): ActivityResult {
        // Any other activity, or the play anywhere but the tree, passes on.
        if (activity == "play_cat_grandma" && animalSpot == PoseType.SpotType.TREE) {
            cat.queuedActivity = activity
            val play = GoTargetAction(animal, PlayGrandmaActivity(this))
            // Cleared when the play finishes, so the queued activity does not outlast it.
            play.onFinish { cat.clearActivity() }
            cat.runScript(play)
            return ActivityResult.ACCEPT
        }
        return ActivityResult.PASS
    }

    /** The queue ran empty: the plan for the spot, as the dog's walk script has it. */
    override fun onExitCleanup() {
        // The cat has walked out of the view (ExitBehavior hid it): the walk ends, and the delay
        // timer brings the cat in again.
        if (!actor.isVisible) return enqueueStop()
        // With no plan, or a disabled one, the cat heads for a gate or target instead.
        val plan = getAnimalPlan()
        if (plan != null && plan.isEnabled) {
            enqueueScript(GoTargetAction(animal, plan))
        } else {
            approachGateOrTarget()
        }
    }
}
