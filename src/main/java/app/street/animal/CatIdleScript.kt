/*
 * Idle behaviour for a cat. On entry, an enabled, standing cat first walks and looks around half
 * of the time. On exit cleanup it queues a sit or lie script, weighted equally, and stops with
 * idleChance probability.
 */
package app.street.animal

import app.cat.lie.CatLieRandom
import app.cat.sit.CatSitRandom
import app.character.ActivityResult
import app.util.MathUtil
import poses.Pose
import kotlin.random.Random

class CatIdleScript(cat: CatActor) : CatScript(cat) {

    private var idleChance = 0.5f
    var enabled = true

    override fun rejectActivity(activity: String): ActivityResult {
        return ActivityResult.PASS
    }

    override fun onEnter() {
        if(enabled && cat.pose == Pose.STAND && Random.nextFloat() < 0.5f) {
            enqueueScript(WalkLookScript(actor))
        }
    }

    override fun onExitCleanup() {
        MathUtil.runWeighted(arrayOf(
            0.5f to {
                enqueueScript(CatSitRandom(cat))
            },
            0.5f to {
                enqueueScript(CatLieRandom(cat))
            }
        ))
        if(Random.nextFloat() < idleChance) enqueueStop()
    }
}
