/*
 * A back-licking bout in the sitting pose: the start animation plays on start, the lick loop
 * repeats, and on end the cat either falls or plays the normal end animation, with even odds.
 */
package app.cat.sit

import app.character.CharacterScript
import app.street.animal.CatActor
import kotlin.random.Random
import poses.Pose

class CatSitLickBack(private val cat: CatActor): CharacterScript(cat) {

    override fun onStart() {
        setAnimationSpeed(0.8f)
        setPoseTransition(cat.createPoseAction(Pose.SIT))
        playAnimation("sit/lick_back_start")
    }

    override fun onEnd() {
        if (Random.nextFloat() < 0.5f) {
            playAnimation("sit/lick_back_fall")
            setOnComplete {
                // The pose becomes STAND only once the fall animation completes.
                cat.pose = Pose.STAND
            }
        } else {
            playAnimation("sit/lick_back_end")
        }
    }

    override fun onLoop() {
        playAnimation("sit/lick_back_loop")
    }

}
