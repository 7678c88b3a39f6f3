/*
 * A dog script that puts the actor at node 1 and makes it visible on entry, and on exit cleanup
 * queues the "idle/digs" animation and then a random delay.
 */
package app.dog

import app.action.DelayCommand
import app.action.PlayAnimationAction
import app.ixritix.IxriTix
import kotlin.random.Random

class DiggingDogScript(actor: IxriTix) : DogBehavior(actor) {
    override fun onEnter() {
        placeAtNode(1)
        actor.isVisible = true
    }

    override fun onExitCleanup() {
        enqueueCommand(
            PlayAnimationAction(
                "idle/digs",
                true
            )
        )
        // Random.nextInt(1000) draws from 0 to 999, so the pause is never 1000 or more.
        enqueueCommand(
            DelayCommand(
                Random.nextInt(
                    1000
                )
            )
        )
    }
}
