/*
 * Runs a dog character that sits at half animation speed on start and then, on each loop, picks a
 * weighted idle action: a random sit animation, an ear scratch or a howl.
 */
package dog

import app.character.CharacterScript
import poses.Pose
import app.util.MathUtil
import app.dog.DogActor
import app.dog.DogBehavior
import kotlin.random.Random

class Dog(private val dog: DogActor) : CharacterScript(dog) {
    private fun playRandomAnimation(d: Dog) {
        d.enqueuePlayAnimation(MathUtil.randomItem(DogBehavior.sitIdle))
    }

    private fun playScratchEarAnimation(d: Dog) {
        d.enqueuePlayAnimation("sit/old/scratching_behind_the_ear")
    }

    private fun playHowl(d: Dog) {
        val script = d.dog.script as DogBehavior
        // The upper bound of nextInt is exclusive, so the howl is queued with a count of 1 or 2.
        val count = Random.nextInt(1, 3)
        d.enqueueCommand(script.Howl(count))
    }

    override fun doStart() {
        setAnimationSpeed(0.5f)
        this.enqueueCommand(dog.createPoseAction(Pose.SIT))
    }

    override fun onLoop() {
        MathUtil.runWeighted(
            arrayOf(
                Pair(0.6f, { this.playRandomAnimation(this) }),
                Pair(0.1f, { this.playScratchEarAnimation(this) }),
                Pair(0.1f, { this.playHowl(this) })
            )
        )
    }
}
