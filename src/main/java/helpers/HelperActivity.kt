package helpers

import app.dog.DogActor
import app.dog.DogBehavior
import app.util.MathUtil

/**
 * The dog's standing pause on a chill stop, the other choice beside sitting (dog.Dog): it sniffs
 * around or barks once, then the script ends.
 */
class HelperActivity(dog: DogActor) : DogBehavior(dog) {
    override fun onEnter() {
        // A new choice is drawn on each entry.
        enqueuePlayAnimation(MathUtil.randomItem(arrayOf("idle/sniffing", "idle/barks")))
    }

    override fun onExitCleanup() {
        enqueueStop()
    }
}
