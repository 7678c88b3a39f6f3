/*
 * A dog script that stops moving and sits on entry. On exit cleanup it howls once, since Howl(0)
 * counts as one, then waits a random 0–999.
 */
package app.dog

import app.action.DelayCommand
import app.action.PlayAnimationAction
import app.ixritix.IxriTix
import kotlin.random.Random

class HowlingDogScript(actor: IxriTix) : DogBehavior(actor) {
    override fun onEnter() {
        stopMovement()
        enqueueCommand(PlayAnimationAction("sit/default"))
    }

    override fun onExitCleanup() {
        enqueueCommand(Howl(0))
        enqueueCommand(
            DelayCommand(
                Random.nextInt(
                    1000
                )
            )
        )
    }
}
