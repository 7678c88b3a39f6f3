/*
 * A dog script that sits and turns off head switching on entry. On exit cleanup, while
 * "music_play" is queued, it howls once after a pause; otherwise it stands up and finishes.
 */
package app.dog

import app.action.FinishBehavior
import app.ixritix.IxriTix
import kotlin.random.nextLong

class SittingDogScript(actor: IxriTix) : DogBehavior(actor) {
    override fun onEnter() {
        enqueuePlayAnimation("sit/start")
        enqueueCommand(AllowHead(false))
    }

    override fun onExitCleanup() {
        if (scriptQueue.contains("music_play")) {
            // LongRange(0L, 5000L) is inclusive, so the pause runs from 0 to 5000.
            val delay = random.nextLong(
                LongRange(0L, 5000L))
            enqueueDelay(delay)
            enqueueCommand(Howl(0))
        } else {
            enqueuePlayAnimation("sit/end")
            enqueueCommand(FinishBehavior())
        }
    }
}
