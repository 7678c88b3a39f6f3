/*
 * A dog script that, half the time on entry, starts walking into peeing or shaking off and then
 * stops. On exit cleanup it hands equal weights to MathUtil.runWeighted to queue either a Dog or a
 * HelperActivity script. It then stops when a draw falls below chanceThreshold.
 */
package app.dog

import app.character.ActivityResult
import app.ixritix.IxriTix
import dog.Dog
import helpers.HelperActivity
import app.util.MathUtil
import kotlin.random.Random

class PeeingDogScript(actor: IxriTix) : DogBehavior(actor) {
    private var chanceThreshold = 0.5f

    private fun playRandomIdle() {
        enqueuePlayAnimation("walk/start")
        MathUtil.runWeighted(arrayOf(
            0.5f to ::playPeeing,
            0.5f to ::playShakesOff
        ))
    }

    private fun playPeeing() {
        enqueuePlayAnimation("idle/peeing")
    }

    private fun playShakesOff() {
        enqueuePlayAnimation("idle/shakes_off")
    }

    /**
     * Every activity name gets PASS.
     */
    override fun rejectActivity(activity: String): ActivityResult {
        return ActivityResult.PASS
    }

    override fun onEnter() {
        if (Random.nextFloat() < 0.5f) {
            playRandomIdle()
            enqueueStop()
        }
    }

    override fun onExitCleanup() {
        MathUtil.runWeighted(arrayOf(
            0.5f to ::startPetting,
            0.5f to ::startHelperActivity
        ))

        // nextFloat lies in [0, 1), so with the threshold at 0.5 the stop is queued on about half
        // the exits.
        if (Random.nextFloat() < chanceThreshold) {
            enqueueStop()
        }
    }

    private fun startPetting() {
        enqueueScript(Dog(dogActor))
    }

    private fun startHelperActivity() {
        enqueueScript(HelperActivity(dogActor))
    }
}
