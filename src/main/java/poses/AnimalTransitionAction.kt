/*
 * A script that moves an animal one level down (direction 4) or up (direction 3). It takes the
 * neighbouring level and its passage from the animal's spot layout. It then queues a ZTransition
 * clip to that level's depth, a callback that sets the new spot, and a stop, in that order. Any
 * other direction throws, and so does going up from the backyard, after the animal is logged.
 */
package poses

import app.character.ActivityResult
import app.character.ActorScript
import app.action.ZTransition
import logging.Log
import scripting.Script
import spots.PoseType

class AnimalTransitionAction(private val animal: Animal, private val levelDirection: Int) : ActorScript("transition", animal) {

    /**
     * Every offered activity is rejected for as long as this script runs.
     */
    override fun rejectActivity(activity: String): ActivityResult {
        return ActivityResult.REJECT
    }

    override fun onStart() {
        when (levelDirection) {
            4 -> {
                val c = animal.spotLayout.lowerLevel()
                // checkNotNull throws IllegalStateException when the layout has no lower passage.
                val c1 = checkNotNull(animal.spotLayout.lowerPassage)
                // The passage clip carries the animal to the new level's depth, turning it round
                // when the passage says so. The spot changes only in the following callback, once
                // the motion has finished.
                enqueueCommand(ZTransition(c1.animName, "motion", c.z, c1.flip))
                enqueueCallback { applyLevelDown(this, c, it) }
            }
            3 -> {
                // The spot types are compared through their value fields.
                if (animal.spotLayout.spotType.value == PoseType.SpotType.BACKYARD.value) {
                    Log.w("animal", animal.toString())
                    Log.w("animal.name", animal.name)
                    error("up from backyard")
                }
                val c = animal.spotLayout.upperLevel()
                val c1 = checkNotNull(animal.spotLayout.upperPassage)
                enqueueCommand(ZTransition(c1.animName, "motion", c.z, c1.flip))
                enqueueCallback { applyLevelUp(this, c, it) }
            }
            else -> error("Unexpected direction=$levelDirection")
        }
        // The stop is queued after the callback, so the script ends only once the spot has been
        // updated.
        enqueueStop()
    }

    /**
     * The script passes itself as n, so n.animal is the animal this script moves.
     */
    private fun applyLevelDown(n: AnimalTransitionAction, c: PoseType, script: Script) {
        n.animal.spot = c.spotType
    }

    private fun applyLevelUp(n: AnimalTransitionAction, c: PoseType, script: Script) {
        n.animal.spot = c.spotType
    }

}
